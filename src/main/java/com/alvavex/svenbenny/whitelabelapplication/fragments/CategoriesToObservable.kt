/*
 * Shared RxJava mapper for flatMap that turns one Categories result into an Observable emitting
 * each Category in its list.
 */
package com.alvavex.svenbenny.whitelabelapplication.fragments

import com.alvavex.fulfillmentkit.model.Categories
import com.alvavex.fulfillmentkit.model.Category
import rx.Observable
import rx.functions.Func1

class CategoriesToObservable {
    companion object {
        val CATEGORIES_MAPPER: Func1<Categories, Observable<Category>> = Func1 { categories ->
            Observable.from(categories.categories)
        }
    }
}
