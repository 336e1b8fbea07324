@file:JvmName("MixingSearchEverywhereContributorKt")

package com.jetbrains.rdclient.gotoType

/**
 * Mixing items yield their originalItem. Any other entry is returned unchanged.
 */
fun unwrapMixingItem(entry: Any): Any {
  if (entry is MixingSearchEverywhereContributor.MixingSearchItem) {
    return entry.originalItem
  }

  return entry
}
