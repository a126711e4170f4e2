package cat.face.screen

/**
 * Receives the result a screen started for result hands back with setResult.
 */
interface ScreenResultHandler {
    fun onResult(requestCode: Int, result: Any)
}
