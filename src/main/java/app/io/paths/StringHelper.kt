/*
 * Small stateless top-level helpers, compiled into a JVM class named StringHelper, that each do
 * one step of string building, logging, integer or field arithmetic, collection access, ASN.1
 * handling or security-provider registration. Many of the StringBuilder helpers append to a
 * builder the caller owns and return that builder's whole contents, so text from earlier calls
 * stays in front of the new text. The provider helpers build an algorithm name in a builder,
 * register it, and then either leave the builder as it is or hand back a fresh builder for the
 * next name. A few helpers use reflection to reach members that their classes keep private. The
 * file keeps no state of its own.
 */
@file:JvmName("StringHelper")

package app.io.paths

import android.app.Activity
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.util.Pair
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import app.ads.core.util.json.JsonHelper

import app.adcolony.bridge.AdMessage

import com.admarvel.android.ads.internal.util.Logging
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.internal.ads.zzbbq
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSFloat

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.LinkedList
import java.util.Locale

import kotlin.UByte
import kotlin.UByteArray
import kotlin.UInt
import kotlin.UIntArray
import kotlin.ULong
import kotlin.ULongArray
import kotlin.UShort
import kotlin.UShortArray
import kotlin.jvm.functions.Function1
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags

import app.view.handler.ViewHandler

import org.json.JSONObject
import org.spongycastle.asn1.ASN1EncodableVector
import org.spongycastle.asn1.ASN1ObjectIdentifier
import org.spongycastle.asn1.ASN1OctetString
import org.spongycastle.asn1.ASN1Sequence
import org.spongycastle.asn1.ASN1TaggedObject
import org.spongycastle.asn1.DERSequence
import org.spongycastle.jcajce.provider.config.ConfigurableProvider
import org.spongycastle.math.ec.ECFieldElement
import org.spongycastle.pqc.crypto.xmss.DefaultXMSSMTOid
import org.spongycastle.util.Arrays

/**
 * A null message is appended as the text "null". The result is the builder's full contents, so a
 * builder holding "Error: " and the message "disk" gives "Error: disk".
 */
fun appendMessage(exception: Exception, output: StringBuilder): String {
    output.append(exception.message)
    return output.toString()
}

/**
 * Long arithmetic wraps silently on overflow; for example 3, 4, 5, 6 gives 3*4+5+6 = 23.
 */
fun multiplyAddLong(left: Long, right: Long, addend: Long, offset: Long): Long {
    return left * right + addend + offset
}

/**
 * Throwable.toString gives the class name, followed by ": " and the message when the message is
 * not null.
 */
fun appendExceptionText(exception: Exception, output: StringBuilder): String {
    output.append(exception.toString())
    return output.toString()
}

/**
 * Wraps the float in a COSFloat and adds it at the end of the array.
 */
fun addFloatToArray(value: Float, destination: COSArray) {
    destination.add(COSFloat(value))
}

/**
 * Uses the runtime class's binary name, so a nested class shows up with '$' between the outer and
 * inner names.
 */
fun appendClassName(value: Any, output: StringBuilder): String {
    output.append(value.javaClass.name)
    return output.toString()
}

/**
 * initialSize only sets the builder's starting capacity, not the text; a negative value throws
 * NegativeArraySizeException before anything is logged.
 */
fun logWarningBuilt(initialSize: Int, prefix: String, suffix: String, tag: String) {
    val text = StringBuilder(initialSize)
        .append(prefix)
        .append(suffix)
        .toString()
    Log.w(tag, text)
}

fun concatWithInt(base: String, number: Int): String {
    return base + number
}

/**
 * Any value already stored under mapKey is replaced by the new instance.
 */
fun putXmssOid(key: Int, value: String, destination: HashMap<String, Any>, mapKey: String) {
    // The library keeps this constructor private, so it is reached through reflection.
    val constructor = DefaultXMSSMTOid::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java)
    // Without this, newInstance on the private constructor throws IllegalAccessException.
    constructor.isAccessible = true
    destination[mapKey] = constructor.newInstance(key, value)
}

/**
 * For "a=b" with '=' and offset 1, indexOf gives 1 and the result is "b". When the delimiter is
 * absent, indexOf gives -1, so offset 1 returns the whole string and offset 0 throws
 * StringIndexOutOfBoundsException.
 */
fun substringAfterIndex(value: String, delimiter: Int, offset: Int): String {
    // the delimiter is a code point, as taken by java.lang.String.indexOf(int)
    return value.substring((value as java.lang.String).indexOf(delimiter) + offset)
}

fun appendClassFullName(value: Class<*>, output: StringBuilder, suffix: String) {
    output.append(value.name)
    output.append(suffix)
}

fun concatStringIntString(prefix: String, number: Int, suffix: String): String {
    return prefix + number + suffix
}

/**
 * The Fragment is turned into text through its own toString.
 */
fun logVerboseFragment(prefix: String, value: Fragment, tag: String) {
    Log.v(tag, prefix + value)
}

fun concatMixedFour(prefix: String, number: Int, middle: String, suffix: Int): String {
    return prefix + number + middle + suffix
}

fun logAdmarvelMessage(prefix: String, suffix: String) {
    Logging.log(prefix + suffix)
}

fun concatLong(prefix: String, value: Long): String {
    return prefix + value
}

/**
 * SparseArray.put replaces any pair already stored at this index.
 */
fun putPairAt(key: String, value: String, destination: SparseArray<Pair<String, String>>, index: Int) {
    destination.put(index, Pair(key, value))
}

/**
 * Multiplies before dividing, and integer division truncates toward zero: 7, 3, 2, 1 gives 21/2 =
 * 10, plus 1 = 11.
 */
fun scaleDivideAdd(left: Int, right: Int, divisor: Int, addend: Int): Int {
    return right * left / divisor + addend
}

/**
 * The separator is appended as a single char, so the text is prefix, separator, then suffix with
 * nothing between them.
 */
fun appendWithSeparator(output: StringBuilder, prefix: String, separator: Char, suffix: String) {
    output.append(prefix)
    output.append(separator)
    output.append(suffix)
}

fun concatView(prefix: String, value: View): String {
    return prefix + value
}

/**
 * The caller's builder keeps the appended suffix, and the log line holds everything the builder
 * contained.
 */
fun logAppendedBuilder(output: StringBuilder, suffix: String, tag: String) {
    output.append(suffix)
    Log.w(tag, output.toString())
}

fun concatFragmentWrapped(prefix: String, value: Fragment, suffix: String): String {
    return prefix + value + suffix
}

fun appendThreeStrings(output: StringBuilder, first: String, second: String, third: String) {
    output.append(first)
    output.append(second)
    output.append(third)
}

fun concatFile(prefix: String, value: File): String {
    return prefix + value
}

/**
 * Returns a new Bundle whose only entry is the given key and value.
 */
fun createStringBundle(key: String, value: String): Bundle {
    return Bundle().apply { putString(key, value) }
}

fun concatFileWrapped(prefix: String, value: File, suffix: String): String {
    return prefix + value + suffix
}

fun appendFourStrings(output: StringBuilder, first: String, second: String, third: String, fourth: String) {
    output.append(first)
    output.append(second)
    output.append(third)
    output.append(fourth)
}

fun concatIoException(prefix: String, value: IOException): String {
    return prefix + value
}

/**
 * The algorithm is registered under key with prefix+value as its value. The builder still holds
 * that text afterwards, so reusing it appends to it.
 */
fun addAlgorithmAfterAppend(output: StringBuilder, prefix: String, value: String, provider: ConfigurableProvider, key: String) {
    output.append(prefix)
    output.append(value)
    provider.addAlgorithm(key, output.toString())
}

fun concatException(prefix: String, value: Exception): String {
    return prefix + value
}

/**
 * Here the built text, the identifier's string form after any earlier contents, is the first
 * argument and key the second, the reverse of addAlgorithmAfterAppend.
 */
fun addOidAlgorithm(output: StringBuilder, identifier: ASN1ObjectIdentifier, provider: ConfigurableProvider, key: String) {
    output.append(identifier)
    provider.addAlgorithm(output.toString(), key)
}

fun concatTwo(prefix: String, suffix: String): String {
    return prefix + suffix
}

/**
 * The flag goes into obj and message is what gets sent; the two are separate parameters, so the
 * flag reaches the payload only when the caller passes the same object, or one that contains it,
 * as message.
 */
fun sendJsonCallback(obj: JSONObject, key: String, value: Boolean, callback: AdMessage, message: JSONObject) {
    JsonHelper.putBoolean(obj, key, value)
    callback.withPayload(message).send()
}

fun concatThree(prefix: String, middle: String, suffix: String): String {
    return prefix + middle + suffix
}

/**
 * getString throws Resources.NotFoundException for an id that does not exist, so this only returns
 * false for ids that resolve.
 */
fun isResourceEqual(activity: WhiteLabelActivity, resId: Int, expected: String): Boolean {
    return activity.resources.getString(resId) == expected
}

fun concatFourStrings(first: String, second: String, third: String, fourth: String): String {
    return first + second + third + fourth
}

/**
 * Each null argument is appended as the four characters "null".
 */
fun buildFourStrings(first: String?, second: String?, third: String?, fourth: String?): String {
    return StringBuilder().append(first).append(second).append(third).append(fourth).toString()
}

fun containsIgnoreCase(subject: String, target: String, needle: String, ignoreCase: Boolean, startIndex: Int, limit: Any?): Boolean {
    val normalized = subject.lowercase(Locale.getDefault())
    // bit 2 of the default-argument mask means ignoreCase was not given and falls back to false
    return needle.contains(normalized, ignoreCase = if ((startIndex and 2) != 0) false else ignoreCase)
}

fun concatOidWrapped(prefix: String, identifier: ASN1ObjectIdentifier, suffix: String): String {
    return prefix + identifier + suffix
}

fun getBooleanFlag(field: Flags.BooleanFlagField, value: Int, label: String): Boolean {
    return field.get(value)
}

/**
 * A null value becomes the text "null", so null with offset 2 gives 4 + 2 = 6.
 */
fun lengthPlusInt(value: String?, offset: Int): Int {
    return value.toString().length + offset
}

/**
 * The octets are copied, so the caller can change the returned array without touching the
 * sequence. The element at index must be an octet string for getInstance to accept it.
 */
fun cloneOctetStringAt(sequence: ASN1Sequence, index: Int): ByteArray {
    return Arrays.clone(ASN1OctetString.getInstance(sequence.getObjectAt(index)).octets)
}

fun appendIntString(output: StringBuilder, number: Int, suffix: String): String {
    output.append(number)
    output.append(suffix)
    return output.toString()
}

fun appendLongString(output: StringBuilder, number: Long, suffix: String): String {
    output.append(number)
    output.append(suffix)
    return output.toString()
}

fun appendTwoStrings(output: StringBuilder, first: String, second: String): String {
    output.append(first)
    output.append(second)
    return output.toString()
}

fun appendThreeAndGet(output: StringBuilder, first: String, second: String, third: String): String {
    output.append(first)
    output.append(second)
    output.append(third)
    return output.toString()
}

fun appendOidString(output: StringBuilder, identifier: ASN1ObjectIdentifier, suffix: String): String {
    output.append(identifier)
    output.append(suffix)
    return output.toString()
}

fun appendSecurityMessage(exception: GeneralSecurityException, output: StringBuilder): String {
    output.append(exception.message)
    return output.toString()
}

/**
 * Computes (left - right) * t + start; for example 5, 2, 0.5, 1 gives 3 * 0.5 + 1 = 2.5.
 */
fun lerpFloat(left: Float, right: Float, t: Float, start: Float): Float {
    return (left - right) * t + start
}

/**
 * Appends the number of elements in the sequence as decimal text.
 */
fun appendSequenceSize(sequence: ASN1Sequence, output: StringBuilder): String {
    output.append(sequence.size())
    return output.toString()
}

/**
 * Int addition wraps silently on overflow.
 */
fun sumInts(first: Int, second: Int, third: Int, fourth: Int): Int {
    return first + second + third + fourth
}

fun appendTagNumber(taggedObject: ASN1TaggedObject, output: StringBuilder): String {
    output.append(taggedObject.tagNo)
    return output.toString()
}

fun createRemoteException(message: String, exception: Throwable): RemoteException {
    zzbbq.zzc(message, exception)
    return RemoteException()
}

fun appendHandlerClassName(handler: ViewHandler, output: StringBuilder): String {
    output.append(handler.javaClass.name)
    return output.toString()
}

/**
 * findViewWithTag searches the parent and its descendants, matching a tag that equals the built
 * string. It returns null when no view matches, and the builder keeps the appended text.
 */
fun findViewByBuiltTag(output: StringBuilder, first: String, second: String, parent: ViewGroup): View? {
    output.append(first)
    output.append(second)
    return parent.findViewWithTag(output.toString())
}

/**
 * The char is appended as one character, not as its numeric code.
 */
fun newBuilderWithChar(value: Char): StringBuilder {
    return StringBuilder().apply { append(value) }
}

/**
 * The parcel is recycled right after the binder is read, so the caller must not touch it again.
 */
fun readWrapperFromParcel(parcel: Parcel): IObjectWrapper {
    val result = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder())
    parcel.recycle()
    return result
}

/**
 * The sum and the product both wrap on Int overflow.
 */
fun hashCodeScaled(value: String, offset: Int, multiplier: Int): Int {
    return (value.hashCode() + offset) * multiplier
}

/**
 * Indexing throws IndexOutOfBoundsException when index is outside the sequence.
 */
fun mapCharAt(sequence: CharSequence, index: Int, transform: Function1<Char, Any?>): Any? {
    return transform.invoke(sequence[index])
}

/**
 * The two Int arguments are appended as decimal text between the strings.
 */
fun newBuilderFiveArgs(initialSize: Int, first: String, second: Int, third: String, fourth: Int): StringBuilder {
    return StringBuilder(initialSize).append(first).append(second).append(third).append(fourth)
}

fun getListItem(values: ArrayList<Any?>, index: Int): Any? {
    val temp = LinkedList<Any>()
    return values.get(index)
}

fun newBuilderWithStrings(initialSize: Int, first: String, second: String, third: String, fourth: String): StringBuilder {
    return StringBuilder(initialSize).append(first).append(second).append(third).append(fourth)
}

/**
 * The offset is added to the size, so it is expected to be negative: with 5 items and -1, index 4
 * is the last item. Offsets that leave 0 until size - 1 throw IndexOutOfBoundsException.
 */
fun getListItemFromOffset(values: List<Any?>, value: Int): Any? {
    val index = values.size + value
    return values.get(index)
}

fun newBuilderWithString(value: String): StringBuilder {
    return StringBuilder().apply { append(value) }
}

/**
 * A null argument starts the builder with the text "null".
 */
fun newBuilder(value: String?): StringBuilder {
    return StringBuilder(value.toString())
}

/**
 * With 5 items, offset 1 reads index 4, the last item; offset 0 reads past the end and throws.
 */
fun getListItemFromEnd(values: List<Any?>, offset: Int): Any? {
    val index = values.size - offset
    return values.get(index)
}

fun newBuilderWrapped(prefix: String, value: Int, suffix: String): StringBuilder {
    return StringBuilder().append(prefix).append(value).append(suffix)
}

/**
 * The JSON value is used as a map key; a value with no entry in the map gives null.
 */
fun getMappedJsonValue(obj: JSONObject, key: String, output: HashMap<Any?, Any?>): Any? {
    return output.get(JsonHelper.getValue(obj, key))
}

fun newBuilderFive(prefix: String, firstValue: Int, firstSuffix: String, secondValue: Int, secondSuffix: String): StringBuilder {
    return StringBuilder().append(prefix).append(firstValue).append(firstSuffix).append(secondValue).append(secondSuffix)
}

/**
 * The unsigned byte is handed to the generic function as a boxed UByte.
 */
fun mapUByteAt(values: UByteArray, index: Int, transform: Function1<UByte, Any?>): Any? {
    return transform.invoke(values[index])
}

fun newBuilderConcat(prefix: String, suffix: String): StringBuilder {
    return StringBuilder().append(prefix).append(suffix)
}

fun mapUIntAt(values: UIntArray, index: Int, transform: Function1<UInt, Any?>): Any? {
    return transform.invoke(values[index])
}

fun newBuilderThree(prefix: String, middle: String, suffix: String): StringBuilder {
    return StringBuilder().append(prefix).append(middle).append(suffix)
}

/**
 * Subtracts first, then divides with truncation: 10, 3, 2, 1 gives 7/2 = 3, plus 1 = 4.
 */
fun divideSubtractAdd(left: Int, right: Int, divisor: Int, addend: Int): Int {
    return (left - right) / divisor + addend
}

/**
 * The caller's builder keeps prefix+value; a new empty builder is returned for the next name.
 */
fun addAlgorithmAndNewBuilder(output: StringBuilder, prefix: String, value: String, provider: ConfigurableProvider, key: String): StringBuilder {
    output.append(prefix)
    output.append(value)
    provider.addAlgorithm(key, output.toString())
    return StringBuilder()
}

fun mapULongAt(values: ULongArray, index: Int, transform: Function1<ULong, Any?>): Any? {
    return transform.invoke(values[index])
}

/**
 * Registers the identifier's text as the algorithm name, then returns an empty builder.
 */
fun addOidAndNewBuilder(output: StringBuilder, identifier: ASN1ObjectIdentifier, provider: ConfigurableProvider, value: String): StringBuilder {
    output.append(identifier)
    provider.addAlgorithm(output.toString(), value)
    return StringBuilder()
}

fun mapUShortAt(values: UShortArray, index: Int, transform: Function1<UShort, Any?>): Any? {
    return transform.invoke(values[index])
}

/**
 * Like addOidAndNewBuilder, except the returned builder already starts with start.
 */
fun addOidAndBuilderWith(output: StringBuilder, identifier: ASN1ObjectIdentifier, provider: ConfigurableProvider, value: String, start: String): StringBuilder {
    output.append(identifier)
    provider.addAlgorithm(output.toString(), value)
    return StringBuilder().append(start)
}

fun buildStringInt(initialSize: Int, prefix: String, number: Int): String {
    return StringBuilder(initialSize).append(prefix).append(number).toString()
}

/**
 * The delta is reinterpreted as unsigned and the sum wraps modulo 2^32, so 5 with -1 adds
 * 4294967295 and yields 4.
 */
fun addUInt(value: UInt, delta: Int): UInt {
    return value + delta.toUInt()
}

fun buildStringIntString(initialSize: Int, prefix: String, number: Int, suffix: String): String {
    return StringBuilder(initialSize).append(prefix).append(number).append(suffix).toString()
}

/**
 * Registers one mapping and returns an empty builder for the caller's next name.
 */
fun addAlgorithmNewBuilder(provider: ConfigurableProvider, key: String, value: String): StringBuilder {
    provider.addAlgorithm(key, value)
    return StringBuilder()
}

fun buildStringFive(initialSize: Int, prefix: String, firstNumber: Int, middle: String, secondNumber: Int): String {
    return StringBuilder(initialSize).append(prefix).append(firstNumber).append(middle).append(secondNumber).toString()
}

/**
 * Registers the two mappings in argument order, then returns an empty builder.
 */
fun addTwoAlgorithms(provider: ConfigurableProvider, firstKey: String, firstValue: String, secondKey: String, secondValue: String): StringBuilder {
    provider.addAlgorithm(firstKey, firstValue)
    provider.addAlgorithm(secondKey, secondValue)
    return StringBuilder()
}

fun buildStringTwo(initialSize: Int, prefix: String, suffix: String): String {
    return StringBuilder(initialSize).append(prefix).append(suffix).toString()
}

/**
 * Uses the overload that takes an object identifier alongside the key and value.
 */
fun addOidAlgorithmNew(provider: ConfigurableProvider, key: String, identifier: ASN1ObjectIdentifier, value: String): StringBuilder {
    provider.addAlgorithm(key, identifier, value)
    return StringBuilder()
}

fun buildStringThree(initialSize: Int, prefix: String, middle: String, suffix: String): String {
    return StringBuilder(initialSize).append(prefix).append(middle).append(suffix).toString()
}

/**
 * initCause returns Throwable, which is why that is the declared return type; the caller still has
 * to throw it.
 */
fun toNoClassDefError(exception: ClassNotFoundException): Throwable {
    return NoClassDefFoundError().initCause(exception)
}

fun buildStringFour(initialSize: Int, prefix: String, first: String, second: String, suffix: String): String {
    return StringBuilder(initialSize).append(prefix).append(first).append(second).append(suffix).toString()
}

/**
 * If key is already present, the new list replaces the old value and LinkedHashMap keeps the key's
 * original position in iteration order. The map and the caller share the returned list.
 */
fun putNewListLinked(destination: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val value = ArrayList<Any?>()
    destination.put(key, value)
    return value
}

fun appendExceptionLabel(recyclerView: RecyclerView, output: StringBuilder): String {
    // exceptionLabel() is package-private in RecyclerView, so it is called through reflection.
    val method = RecyclerView::class.java.getDeclaredMethod("exceptionLabel")
    // setAccessible is needed before invoking a method that is not public.
    method.isAccessible = true
    output.append(method.invoke(recyclerView))
    return output.toString()
}

/**
 * Any earlier value for key is replaced; later additions to the returned list show up in the map
 * because both hold the same list.
 */
fun putNewList(destination: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> {
    val value = ArrayList<Any?>()
    destination.put(key, value)
    return value
}

/**
 * If mActivity holds null, the !! throws NullPointerException.
 */
fun getActivityString(helper: ItemViewHelper, resId: Int, defaultValue: String): String {
    // mActivity is private to ItemViewHelper, so it is read through reflection.
    val field = ItemViewHelper::class.java.getDeclaredField("mActivity")
    field.isAccessible = true
    val activity = field.get(helper) as Activity?
    return activity!!.resources.getString(resId)
}

/**
 * If both keys are equal, the second value wins and the map holds one entry.
 */
fun createMapOfTwoPairs(firstKey: String, firstValue: String, secondKey: String, secondValue: String): HashMap<String, String> {
    val result = HashMap<String, String>()
    result.put(firstKey, firstValue)
    result.put(secondKey, secondValue)
    return result
}

fun multiplyAddInts(left: Int, right: Int, addend: Int, offset: Int): Int {
    return left * right + addend + offset
}

/**
 * The source entries are wrapped as one DER sequence added to destination; the source is left as
 * it is, and a new empty vector is returned for the next group.
 */
fun addSequenceToVector(source: ASN1EncodableVector, destination: ASN1EncodableVector): ASN1EncodableVector {
    destination.add(DERSequence(source))
    return ASN1EncodableVector()
}

fun appendIoMessage(exception: IOException, output: StringBuilder): String {
    output.append(exception.message)
    return output.toString()
}

/**
 * intern returns the shared cached instance for this identifier, so equal identifiers reuse one
 * object.
 */
fun internObjectIdentifier(value: String): ASN1ObjectIdentifier {
    return ASN1ObjectIdentifier(value).intern()
}

/**
 * simpleName is empty for anonymous classes, so the result is then only the suffix added after the
 * earlier contents.
 */
fun appendSimpleName(value: Class<*>, output: StringBuilder, suffix: String): String {
    output.append(value.simpleName)
    output.append(suffix)
    return output.toString()
}

/**
 * Computes value² + first + second in the field, squaring before both additions.
 */
fun squareAddAdd(value: ECFieldElement, first: ECFieldElement, second: ECFieldElement): ECFieldElement {
    return value.square().add(first).add(second)
}
