/*
 * Shows each License from a LicenseInfo as one list row. onCreateViewHolder inflates the row
 * layout and wraps it in a LicenseViewHolder. onBindViewHolder fills the title and link, then
 * builds the license body from the shared template that license_template names.
 */
package com.alvavex.designd.license

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.svenbenny.applib.R

public class LicenseAdapter(private val licenseInfo: LicenseInfo) : RecyclerView.Adapter<LicenseViewHolder>() {

    override fun getItemCount(): Int = licenseInfo.licenses.size

    override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
        // position is taken as an index into licenses, which getItemCount sizes.
        val license = licenseInfo.licenses[position]
        holder.title.setText(license.title)
        holder.link.setText(license.url)
        val template = licenseInfo.templates.get(license.license_template)
        holder.license.setText(template!!.text.replace("<copyright>", license.template_copyright))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {

        // attachToRoot is false because RecyclerView attaches the row itself.
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.license_list_item, parent, false)

        return LicenseViewHolder(itemView)
    }
}
