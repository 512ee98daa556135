/*
 * Turns a glob into a regex for filename filtering. "-", "." and "+" are escaped and "*" becomes
 * ".*", so "log-*.txt" matches "log-1.txt". accept ignores dir and requires the whole name to
 * match.
 */
package com.ixdatix.Presentity.core.helpers

import java.io.File
import java.io.FilenameFilter
import java.util.regex.Pattern

class GlobMatcher(expression: String) : FilenameFilter {
    private val _pattern = Pattern.compile(expression.replace("-", "\\-")
        .replace(".", "\\.")
        .replace("*", ".*")
        .replace("+", "\\+"))

    override fun accept(dir: File?, filename: String): Boolean {
        return _pattern.matcher(filename).matches()
    }
}
