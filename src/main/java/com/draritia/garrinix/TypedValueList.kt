package com.draritia.garrinix

/**
 * 타입이 명시적으로 지정된 리스트 값
 */
class TypedValueList(value: List<ConstantValue<*>>, val type: DataType) :
    TypedValueBase(value, { type })
