/*
 * Maps a type id to itself when it is 2 or 3 and to 0 otherwise; a text id must parse as an
 * integer.
 */
package com.ixdatix.Presentity.parser

object HvdComType {

    fun  fromId (id : String) : Int  {
        val intId = id.toInt()

        return fromId(intId)

    }
    fun  fromId (id : Int) : Int  {

        var hvdComType  = 0

        when(id)
        {
            2->hvdComType =  2
            3->hvdComType =  3
        }

        return  hvdComType

    }

}
