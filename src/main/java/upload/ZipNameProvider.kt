package upload

/**
 * Gives the name prefix of the zip LogBean.zip makes from its log files.
 */
interface ZipNameProvider {
    fun getPrefix(): String
}
