/*
 * Stand-in for the Expo modules runtime's definition DSL, which no registry here serves. The
 * definition keeps each function under its name; the host calls one by name with its argument
 * list, runs the OnCreate and OnDestroy handlers and fires OnActivityEntersForeground. What a
 * function throws reaches the caller, as a rejected promise does in JavaScript.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
    var name: String? = null
        private set
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    private val onCreate = mutableListOf<() -> Unit>()
    private val onDestroy = mutableListOf<() -> Unit>()
    private val onActivityEntersForeground = mutableListOf<() -> Unit>()

    init {
        body()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    fun <R, P0> Function(name: String, body: (P0) -> R) {
        functions[name] = { body(it[0] as P0) }
    }

    fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1) }
    }

    fun <R, P0, P1, P2> Function(name: String, body: (P0, P1, P2) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
    }

    fun <R, P0, P1, P2, P3> Function(name: String, body: (P0, P1, P2, P3) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
    }

    fun <R, P0, P1, P2, P3, P4> Function(name: String, body: (P0, P1, P2, P3, P4) -> R) {
        functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
    }

    fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

    fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = Function(name, body)

    fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) = Function(name, body)

    fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) = Function(name, body)

    fun OnCreate(body: () -> Unit) {
        onCreate += body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun OnActivityEntersForeground(body: () -> Unit) {
        onActivityEntersForeground += body
    }

    /** Calls the function registered under [name], as the JavaScript side does. */
    fun call(name: String, vararg args: Any?): Any? {
        val function = functions[name] ?: throw NoSuchElementException("No function $name")
        return function(args.toList())
    }

    fun create() = onCreate.forEach { it() }

    fun destroy() = onDestroy.forEach { it() }

    fun activityEntersForeground() = onActivityEntersForeground.forEach { it() }
}
