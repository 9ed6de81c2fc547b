/*
 * Stamp holds ten values and passes them to the Event constructor as key-value pairs under
 * Event.Type.CATEGORY, with each key produced by a StringDecoder call. Both item counts are
 * optional: Event receives -1 in place of a missing count, while the Stamp itself keeps the null.
 * Equality, hashing and text output are written by hand over all ten fields. A companion object
 * exposes twelve decoded label constants, and the delta property reports a fixed one-entry map
 * that does not depend on any field.
 */
package app.codec

import java.util.Collections

/**
 * The pairs follow the parameter order, and every key expression is evaluated again on each
 * construction, so creating many stamps repeats the StringDecoder calls. Because all fields are
 * private, the data handed to Event, toString, equals and hashCode are the only visible uses of
 * them here.
 */
data class Stamp(
    private val kind: RepeatMode,
    private val index: Int,
    private val startTime: Long,
    private val title: String,
    private val lastUsed: Long,
    private val expiresAt: Long,
    private val updatedAt: Long,
    private val summary: String,
    private val maxItems: Int?,     // -1 when missing
    private val minItems: Int?,
) : Event(
    Event.Type.CATEGORY,
    StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713cf2).toChar(), (CharMask.get() xor 0x10713c41).toChar()) to kind.name,
    StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713ce4).toChar(), (CharSeed.get() xor 0x9482534a.toInt()).toChar()) to index,
    StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713c9a).toChar(), (CharMask.get() xor 0x10713c47).toChar()) to startTime,
    StringDecoder.decrypt("", (CharOffset.get() xor 0x286f9362).toChar(), (CharOffset.get() xor 0x286f9318).toChar(), (CharOffset.get() xor 0x286f93b4).toChar()) to title,
    StringDecoder.decrypt("", (CharMask.get() xor 0x10713c39).toChar(), (CharOffset.get() xor 0x286f9370).toChar(), (CharMask.get() xor 0x10713c42).toChar()) to lastUsed,
    StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713cb5).toChar(), (CharSeed.get() xor 0x94825344.toInt()).toChar()) to expiresAt,
    StringDecoder.decryptAlt("", (CharKey.get() xor 0x1006edfe).toChar(), (CharOffset.get() xor 0x286f93b4).toChar()) to updatedAt,
    StringDecoder.decrypt("", (CharKey.get() xor 0x1006ed2b).toChar(), (CharSeed.get() xor 0x948253b0.toInt()).toChar(), (CharMask.get() xor 0x10713c40).toChar()) to summary,
    StringDecoder.decryptAlt("", (CharSeed.get() xor 0x94825396.toInt()).toChar(), (CharKey.get() xor 0x1006ed23).toChar()) to (maxItems ?: -1),
    StringDecoder.decryptAlt("", (CharKey.get() xor 0x1006edee).toChar(), (CharOffset.get() xor 0x286f93b0).toChar()) to (minItems ?: -1),
) {
    // Builds a stamp without item bounds by passing null for both counts, so Event records -1 for
    // maxItems and for minItems.
    constructor(
        kind: RepeatMode,
        index: Int,
        startTime: Long,
        title: String,
        lastUsed: Long,
        expiresAt: Long,
        updatedAt: Long,
        summary: String,
    ) : this(kind, index, startTime, title, lastUsed, expiresAt, updatedAt, summary, null, null)

    // Compares all ten fields, including the nullable counts by value. A stamp built with maxItems
    // = null and one built with maxItems = -1 give Event the same -1, yet they are not equal here.
    override fun equals(other: Any?): Boolean = this === other ||
        (other is Stamp && kind == other.kind && index == other.index && startTime == other.startTime &&
            title == other.title && lastUsed == other.lastUsed && expiresAt == other.expiresAt &&
            updatedAt == other.updatedAt && summary == other.summary && maxItems == other.maxItems && minItems == other.minItems)

    // Starts from the hash of kind and folds in each remaining field with multiplier 31, in the
    // same field order that equals checks. Every field compared in equals feeds the hash, so equal
    // stamps always hash alike.
    override fun hashCode(): Int {
        var r = kind.hashCode()
        r = 31 * r + index
        // Each Long is reduced to an Int by xoring its high 32 bits onto its low 32 bits before
        // truncating. For example, startTime = 0x100000002 shifts down to 1, the xor gives
        // 0x100000003, and truncation leaves 3.
        r = 31 * r + (startTime xor (startTime ushr 32)).toInt()
        r = 31 * r + (title?.hashCode() ?: 0)
        r = 31 * r + (lastUsed xor (lastUsed ushr 32)).toInt()
        r = 31 * r + (expiresAt xor (expiresAt ushr 32)).toInt()
        r = 31 * r + (updatedAt xor (updatedAt ushr 32)).toInt()
        r = 31 * r + (summary?.hashCode() ?: 0)
        // A null count adds 0 while a count of -1 adds -1, so the hash keeps null and -1 apart
        // just as equals does.
        r = 31 * r + (maxItems?.hashCode() ?: 0)
        r = 31 * r + (minItems?.hashCode() ?: 0)
        return r
    }

    // Concatenates a decoded label before each field value and appends one more decoded string at
    // the end. A null maxItems or minItems appears as the text null rather than as -1.
    override fun toString(): String =
        StringDecoder.decryptAlt("", (CharSeed.get() xor 0x948253ca.toInt()).toChar(), (CharKey.get() xor 0x1006ed23).toChar()) + kind +
            StringDecoder.decryptAlt("", (CharSeed.get() xor 0x9482533f.toInt()).toChar(), (CharKey.get() xor 0x1006ed2e).toChar()) + index +
            StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713c94).toChar(), (CharOffset.get() xor 0x286f93b4).toChar()) + startTime +
            StringDecoder.decrypt("", (CharKey.get() xor 0x1006ed43).toChar(), (CharMask.get() xor 0x10713c81).toChar(), (CharKey.get() xor 0x1006ed21).toChar()) + title +
            StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713c52).toChar(), (CharMask.get() xor 0x10713c46).toChar()) + lastUsed +
            StringDecoder.decrypt("", (CharKey.get() xor 0x1006ed08).toChar(), (CharOffset.get() xor 0x286f933c).toChar(), (CharSeed.get() xor 0x94825348.toInt()).toChar()) + expiresAt +
            StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713cdd).toChar(), (CharKey.get() xor 0x1006ed21).toChar()) + updatedAt +
            StringDecoder.decrypt("", (CharMask.get() xor 0x10713c24).toChar(), (CharKey.get() xor 0x1006ed14).toChar(), (CharSeed.get() xor 0x9482534c.toInt()).toChar()) + summary +
            StringDecoder.decrypt("", (CharOffset.get() xor 0x286f93eb).toChar(), (CharMask.get() xor 0x10713c67).toChar(), (CharMask.get() xor 0x10713c40).toChar()) + maxItems +
            StringDecoder.decrypt("", (CharSeed.get() xor 0x948253da.toInt()).toChar(), (CharSeed.get() xor 0x94825381.toInt()).toChar(), (CharKey.get() xor 0x1006ed22).toChar()) + minItems +
            StringDecoder.decrypt("", (CharSeed.get() xor 0x94825304.toInt()).toChar(), (CharMask.get() xor 0x10713ca5).toChar(), (CharSeed.get() xor 0x9482534c.toInt()).toChar())

    // Each label is decoded once, when the class is initialized. JvmField exposes each one as a
    // static field to Java callers.
    companion object {
        @JvmField
        val LABEL_1 = StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713c85).toChar(), (CharMask.get() xor 0x10713c45).toChar())
        @JvmField
        val LABEL_2 = StringDecoder.decrypt("", (CharSeed.get() xor 0x948253de.toInt()).toChar(), (CharSeed.get() xor 0x94825361.toInt()).toChar(), (CharMask.get() xor 0x10713c42).toChar())
        @JvmField
        val LABEL_3 = StringDecoder.decrypt("", (CharMask.get() xor 0x10713cf8).toChar(), (CharOffset.get() xor 0x286f938c).toChar(), (CharSeed.get() xor 0x9482534b.toInt()).toChar())
        @JvmField
        val LABEL_4 = StringDecoder.decryptAlt("", (CharMask.get() xor 0x10713ce2).toChar(), (CharOffset.get() xor 0x286f93b4).toChar())
        @JvmField
        val LABEL_5 = StringDecoder.decryptAlt("", (CharOffset.get() xor 0x286f93bf).toChar(), (CharKey.get() xor 0x1006ed22).toChar())
        @JvmField
        val LABEL_6 = StringDecoder.decryptAlt("", (CharSeed.get() xor 0x94825334.toInt()).toChar(), (CharSeed.get() xor 0x94825344.toInt()).toChar())
        @JvmField
        val LABEL_7 = StringDecoder.decryptAlt("", (CharKey.get() xor 0x1006edf7).toChar(), (CharKey.get() xor 0x1006ed23).toChar())
        @JvmField
        val LABEL_8 = StringDecoder.decrypt("", (CharKey.get() xor 0x1006ed7e).toChar(), (CharSeed.get() xor 0x94825354.toInt()).toChar(), (CharSeed.get() xor 0x9482534d.toInt()).toChar())
        @JvmField
        val LABEL_9 = StringDecoder.decrypt("", (CharSeed.get() xor 0x948253c1.toInt()).toChar(), (CharKey.get() xor 0x1006ed9a).toChar(), (CharOffset.get() xor 0x286f93b6).toChar())
        @JvmField
        val LABEL_10 = StringDecoder.decrypt("", (CharOffset.get() xor 0x286f9392).toChar(), (CharKey.get() xor 0x1006ed18).toChar(), (CharOffset.get() xor 0x286f93b5).toChar())
        @JvmField
        val LABEL_11 = StringDecoder.decryptAlt("", (CharKey.get() xor 0x1006edb7).toChar(), (CharKey.get() xor 0x1006ed21).toChar())
        @JvmField
        val LABEL_12 = StringDecoder.decrypt("", (CharMask.get() xor 0x10713c22).toChar(), (CharKey.get() xor 0x1006ed9a).toChar(), (CharSeed.get() xor 0x9482534c.toInt()).toChar())
    }

    // Computed on every read. Returns an immutable single-entry map whose value is always 1,
    // whatever the stamp holds, so callers cannot add entries to it.
    override val delta: Map<String, Number>
        get() = Collections.singletonMap(StringDecoder.decryptAlt("", (CharKey.get() xor 0x1006ed43).toChar(), (CharSeed.get() xor 0x9482534b.toInt()).toChar()), 1)
}
