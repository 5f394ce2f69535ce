package app.serial

import boards.Board
import java.io.Closeable

/**
 * A pseudo-terminal pair for the serial readers: the reader opens [path], a board emulator serves the other end.
 * util-linux `script` (in every Debian) makes it; the line is set raw, so bytes pass unchanged both ways.
 */
class Pty : Closeable {
    private val process = ProcessBuilder("script", "-q", "-c", "stty raw -echo -iexten; tty; exec sleep 600", "/dev/null")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    val path: String = generateSequence { process.inputStream.read().takeIf { it >= 0 && it != '\n'.code } }
        .map { it.toChar() }.joinToString("").trim()

    fun attach(board: Board) = board.attach(process.inputStream, process.outputStream)

    override fun close() {
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }
}
