/*
 * Declares an empty internal abstract class with no members or behavior.
 */
package com.ixdatix.Presentity

internal abstract class PresentityFragmentActivityBaseExternalSyntheticApiModelOutline0
