/*
 * An Activity acting as ReaderActivityHost whose beginOperation finds a class and a one-parameter
 * method by names decoded at runtime and calls it with an application context.
 */
package app.codec

import android.app.Activity
import android.content.Context
import android.os.Bundle
import java.lang.reflect.InvocationTargetException

class ReflectiveActivity(private val baseContext: Context) : Activity(), ReaderActivityHost {
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    // 리플렉션으로 정적 메서드 호출
    override fun beginOperation() {
        // applicationContext is overridden below to return baseContext, so the single argument is
        // baseContext's own application context.
        val args = arrayOf<Any>(applicationContext.applicationContext)
        val clazz = Class.forName(StringDecryptor.decryptAlt("",
            (MaskStore.current() xor 0x1006edfc).toChar(),
            (MaskStore.current() xor 0x1006ed24).toChar()))
        // The parameter type is also looked up by name, and getMethod finds only public methods,
        // throwing NoSuchMethodException otherwise.
        val method = clazz.getMethod(StringDecryptor.decrypt("",
            (MaskSource.current() xor 0x10713cf2).toChar(),
            (MaskSource.current() xor 0x10713c25).toChar(),
            (MaskTable.current() xor 0x94825349.toInt()).toChar()),
            Class.forName(StringDecryptor.decryptAlt("",
                (MaskTable.current() xor 0x948253a3.toInt()).toChar(),
                (MaskStore.current() xor 0x1006ed2e).toChar())))
        try {
            // The null target works only because the method is static.
            method.invoke(null, *args)
        } catch (e: InvocationTargetException) {
            // Unwrapping rethrows the method's own exception instead of the reflective wrapper.
            throw e.cause!!
        }
    }

    override fun getApplicationContext(): Context = baseContext
}
