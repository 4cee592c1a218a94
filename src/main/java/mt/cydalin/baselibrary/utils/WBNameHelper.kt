/*
 * Returns fixed relative paths of iOS backup data files. The business path is chosen when the
 * saved trans type is 1 and the other path for every other type. The labels path is the same for
 * all types.
 */
package mt.cydalin.baselibrary.utils

object WBNameHelper {
    /**
     * Each path is a two-character directory followed by a file name that starts with those same
     * two characters.
     */
    fun getCallLogIosDataName() = if (SaveUtils.getTransType() == 1)  "/b4/b463f7c4365eefc5a8723930d97928d4e907c603" else "/1b/1b432994e958845fffe8e2f190f26d1511534088"
    fun getContactIosDataName() = if (SaveUtils.getTransType() == 1) "/d7/d7246a707f51ddf8b17ee2dddabd9e0a4da5c552" else "/b8/b8548dc30aa1030df0ce18ef08b882cf7ab5212f"
    fun getIosDataName() = if (SaveUtils.getTransType() == 1) "/72/724bd3b98b18518b455a87c1f3ac3a0d189c4466" else "/7c/7c7fba66680ef796b916b067077cc246adacf01d"
    fun getStickerIosDataName() = if (SaveUtils.getTransType() == 1) "/bb/bb6ec5e3fd18067277b18a889b65eaf48a0eee4e" else "/6e/6eac32cfdd3d70d9b63aaca3a14ef15207608fe1"
    fun getLabelsIosDataName() =  "/51/51b069ef8359225fe560fe3cb4807212e6641cfd"
}
