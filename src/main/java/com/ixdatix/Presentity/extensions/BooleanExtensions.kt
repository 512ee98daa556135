package com.ixdatix.Presentity.extensions

// Kotlin forms of the helpers in DataTypeExtensionsKt: callers use them both as Boolean
// extensions (flag.goneWhenFalse()) and as plain calls (goneWhenFalse(flag)).

fun Boolean.toInt(): Int = DataTypeExtensionsKt.toInt(this)

fun Boolean.goneWhenFalse(): Int = DataTypeExtensionsKt.goneWhenFalse(this)

fun Boolean.invisibleWhenFalse(): Int = DataTypeExtensionsKt.invisibleWhenFalse(this)

@JvmName("goneWhenFalseOf")
fun goneWhenFalse(value: Boolean): Int = DataTypeExtensionsKt.goneWhenFalse(value)

@JvmName("invisibleWhenFalseOf")
fun invisibleWhenFalse(value: Boolean): Int = DataTypeExtensionsKt.invisibleWhenFalse(value)
