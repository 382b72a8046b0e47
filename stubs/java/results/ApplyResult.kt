// Stand-in for the snapshot library's apply result.
package results

sealed class ApplyResult {
    object Success : ApplyResult()
}
