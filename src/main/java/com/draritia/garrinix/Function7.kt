/*
 * Seven-parameter function type returning R, declaring no invoke.
 */
package com.draritia.garrinix

interface Function7<in P1, in P2, in P3, in P4, in P5, in P6, out R> : Function<R>
