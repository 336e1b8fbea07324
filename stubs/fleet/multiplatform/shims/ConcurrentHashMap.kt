// Stand-in for the multiplatform shim: on the JVM it hands on to java.util.concurrent.
package fleet.multiplatform.shims

typealias ConcurrentHashMap<K, V> = java.util.concurrent.ConcurrentHashMap<K, V>
