package com.ixdatix.Presentity.graphics

/**
 * The rows of one get-image-info request, in the order they were added.
 */
class ShowImageInfoRequest {
    private val _rows = mutableListOf<ImageFilterRow>()

    val rows: List<ImageFilterRow>
        get() = _rows

    fun add(row: ImageFilterRow) {
        _rows.add(row)
    }
}
