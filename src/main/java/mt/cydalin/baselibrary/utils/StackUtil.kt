/*
 * Writes stack traces to the log. logStack dumps the current thread's frames only when the app's
 * version code matches a given code. The private printStack splits a throwable's frames into a
 * main range and the frames after it, formatting each one through wrapperContent.
 */
package mt.cydalin.baselibrary.utils

import mt.cydalin.baselibrary.utils.klog.BaseLog
import mt.cydalin.baselibrary.utils.klog.KLog

object StackUtil {

    @JvmStatic
    fun logStack(logTag:String,code:Int = 756) {


        // Nothing is logged unless UIUtils.versionCode equals code, 756 by default; the dump
        // begins with the frames of getStackTrace and logStack themselves.
        if (UIUtils.versionCode == code) {
            val elements = Thread.currentThread().getStackTrace()
            val size = elements.size
            for (i in 0 until size) {
                KLog.e(logTag, elements[i].toString())
            }
            return
        }

    }

    @JvmStatic
    fun printStack() {}
    @JvmStatic
    fun printStack(tag: String) {}
    @JvmStatic
    fun printStack(tag: String, priority: Int) {}
    @JvmStatic
    fun printStack(start: Int, end: Int) {}
    @JvmStatic
    fun printStack(depth: Int) {}

    /**
     * 打印 [start, end) 范围内的堆栈，其后的部分另行打印
     */
    @JvmStatic
    private fun printStack(tag: String?, throwable: Throwable, start: Int, end: Int) {

        // Any exception, such as an end beyond the trace length, is caught here, so logging stops
        // at that point and nothing reaches the caller.
        try {

            val elementList = throwable.stackTrace
            var tagTemp = "Stack-Null"
            if (tag != null) {
                tagTemp = "Stack-$tag"
            }
            val tip = "Code Location"
            BaseLog.printDefault(4, tagTemp, tip)
            // Frames from start up to but not including end go out at priority 4 under "Stack-"
            // plus the tag, or "Stack-Null" when tag is null; frames from end onward go out at
            // priority 3 under that tag with "-others" appended.
            for (i in start until end) {
                val content = wrapperContent(elementList[i])
                BaseLog.printDefault(4, tagTemp, "\t$content")
            }

            //除了业务代码外的其他代码，只用于参考
            val others = "Others Code Location"
            BaseLog.printDefault(3, "$tagTemp-others", others)
            for (i in end until elementList.size) {
                val stackTraceElement = elementList[i]
                val content =
                    wrapperContent(stackTraceElement)
                BaseLog.printDefault(
                    3,
                    "$tagTemp-others",
                    "\t$content"
                )
            }
        } catch (ex: Throwable) {
        }
    }

    @JvmStatic
    private fun wrapperContent(stackTraceElement: StackTraceElement): String {

        val className: String? = stackTraceElement.fileName
        val methodName: String = stackTraceElement.methodName
        var lineNumber: Int = stackTraceElement.lineNumber
        if (lineNumber < 0) {
            lineNumber = 0
        }
        val stringBuilder = StringBuilder()
        return stringBuilder
            .append("[ (")
            .append(className)
            .append(":")
            .append(lineNumber)
            .append(")#")
            .append(methodName)
            .append(" ] ")
            .toString()
    }
}
