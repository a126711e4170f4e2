package cat.face.core.util

import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Looks up declared fields and no-argument methods of a class once and keeps them accessible.
 */
class ReflectionHolder(private val cls: Class<*>) {
    private val fields = HashMap<String, Field>()
    private val methods = HashMap<String, Method>()

    operator fun get(name: String): Field = fields.getOrPut(name) {
        cls.getDeclaredField(name).apply { isAccessible = true }
    }

    operator fun invoke(name: String): (Any) -> Any? {
        val method = methods.getOrPut(name) {
            cls.getDeclaredMethod(name).apply { isAccessible = true }
        }
        return { obj -> method.invoke(obj) }
    }
}
