// Stand-in for Fleet's rhizomedb, in memory.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass

typealias EID = Int

private var lastEid = 0

interface Entity {
  val eid: EID

  fun <V> set(attr: Attribute<*, V>, value: V) = attr.values.set(this, value)

  operator fun <V> get(attr: Attribute<*, V>): V? = attr.values[this]
}

class Attribute<E : Entity, V> {
  val values = LinkedHashMap<Entity, V>()
}

open class EntityType<E : Entity>(kclass: KClass<E>, private val constructor: (EID) -> E, vararg mixins: Any) {
  fun new() = constructor(++lastEid)
}

fun <E : Entity, V> entities(attr: Attribute<E, V>, value: V) = attr.values.filterValues { it == value }.keys.map { it as E }
