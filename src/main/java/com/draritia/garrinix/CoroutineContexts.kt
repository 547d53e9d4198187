package com.draritia.garrinix

// An empty side is dropped instead of being wrapped.
fun plus(first: ElementGroup, second: ElementGroup): ElementGroup =
  if (first.isEmpty()) second
  else if (!second.isEmpty()) CompositeElementGroup(
    first,
    second,
  )
  else first
