package app.reflect

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties as fullMemberProperties
import kotlin.reflect.full.primaryConstructor as fullPrimaryConstructor

// The constructor whose descriptor is marked primary, or null if there is none
// (kotlin-reflect's own answer: its KClassImpl internals are not reachable from here).
val <T : Any> KClass<T>.primaryConstructor: KFunction<T>?
    get() = fullPrimaryConstructor

// Member properties of the class, leaving out extension properties
val <T : Any> KClass<T>.memberProperties: Collection<KProperty1<T, *>>
    get() = fullMemberProperties
