// Stand-ins: a store backed by one file, registered while active, and its final state.
package store

import java.io.File

class FinalState(val cause: Throwable)

class StoreState {
    var value: Any? = null
        private set

    fun update(value: Any?) {
        this.value = value
    }
}

class FileStore(private val path: File) {
    val state = StoreState()

    init {
        synchronized(activeFilesLock) { activeFiles.add(path.absolutePath) }
    }

    fun file(): File = path

    companion object {
        @JvmField val activeFilesLock = Any()
        @JvmField val activeFiles = mutableSetOf<String>()
    }
}
