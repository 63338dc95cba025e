package com.nornerio.util

class ListUtil {
    fun predictNextName(titleList: List<String>?, namePrefix: String): String {
        //look for "Category 1", "Category 2", "Category 3" ... in titleList
        //remaining number cannot break the sequence
        var nextNum = 1
        titleList?.let {
            val matching = it.filter {
                // The whole title must be the prefix, one whitespace and one digit, so only
                // numbers 1 to 9 count.
                Regex(namePrefix + "\\s\\d", RegexOption.IGNORE_CASE).matches(it)
            }.sortedWith(String.CASE_INSENSITIVE_ORDER)
            for (name in matching) {
                val nameDigit = name.replace(namePrefix, "", ignoreCase = true)
                val finalNum = nameDigit.trim().toIntOrNull()
                // Stops at the first gap: "Category 1", "Category 2", "Category 4" give
                // "Category 3".
                if (finalNum != null && finalNum == nextNum) {
                    //nextNum is already exists
                    nextNum++
                } else {
                    break
                }
            }
        }
        return "${namePrefix} ${nextNum}"
    }
}
