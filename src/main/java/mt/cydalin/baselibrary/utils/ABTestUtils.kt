/*
 * Assigns each install to one of two A/B groups by a coin flip and keeps the result in SaveUtils
 * storage. getUIFlag and timePriceFlag draw once and store 1 or 0, but only while their switch
 * (set by openABTest or openTimePriceABTest) is on; while it is off they return true and touch no
 * storage. The monthly tests store booleans instead: the set and Random methods write them, and
 * the is methods read them with false as the default. The switches are plain fields with no
 * persistence, so they start false in each process and must be opened before the flags are read.
 */
package mt.cydalin.baselibrary.utils

import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * @description A/B测试的类
 */
object ABTestUtils {

    /**
     * 设置包月的ab 测试
     */
    fun setMonthAbTest() {
        // Each call draws again and overwrites the stored value, unlike getUIFlag, which keeps its
        // first draw.
        val flag: Boolean = getUserFlagRandom()
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean(MM_TEST_KEY, flag)
        KLog.d(TAG, "MonthAbTestA $flag")
    }

    /**
     * 服务端包月的ab测试 随机
     */
    fun RandomServerMonthAbTest() {
        val flag: Boolean = getUserFlagRandom()
        setServerMonthAbTestA(flag)
        KLog.d(TAG, "RandomServerMonthAbTest $flag")
    }

    /**
     * 本地包月的ab测试 随机
     */
    fun RandomLocalMonthAbTest() {
        val flag: Boolean = getUserFlagRandom()
        setLocalMonthAbTestA(flag)
        KLog.d(TAG, "RandomLocalMonthAbTest $flag")
    }

    /**
     * 随机
     * @return 布尔值
     */
    private fun getUserFlagRandom(): Boolean {
        var flag: Boolean = false
        // Math.random returns a value in [0, 1), so the result is true only when it is strictly
        // above 0.5, about half the time.
        if (Math.random() > 0.5) {
            flag = true
        } else {
            flag = false
        }
        return flag
    }

    /**
     * uri有效性控制标志
     * @return 该用户是否走新的uri逻辑
     */
    fun getUriUIFlag(): Boolean {
        // Constant result, with no stored state and no dependence on the test switch.
        return true
    }

    /**
     * 获取billingSku 的ab标志
     */
    fun getBillingInSplashFlag(): Boolean {
        return false
    }

    /**
     * 获取ab测试的 AB标志，未开启测试时为true，首次获取时随机并保存
     *
     * @return 该用户是使用A，还是B
     */
    fun getUIFlag(): Boolean {
        var flag = true
        if (USE_AB_TEST_OPEN) {
            // The default of -1 means no group has been stored yet, because this method only ever
            // writes 1 or 0.
            val uiFlag: Int = SaveUtils.getInstance(UIUtils.getContext()).getInt(AB_TEST_FLAG_KEY, -1)
            if (uiFlag == -1) {
                flag = getUserFlagRandom()
                SaveUtils.getInstance(UIUtils.getContext()).putInt(AB_TEST_FLAG_KEY, if (flag) 1 else 0)
            } else {
                // For example, a stored 0 gives false (B) and a stored 1 gives true (A) on every
                // later call.
                flag = uiFlag == 1
            }
        }
        return flag
    }

    /**
     * 获取价格ab测试的 flag 标志，未开启测试时为true，首次获取时随机并保存
     *
     * @return 该用户是使用A or B
     */
    val timePriceFlag: Boolean
        get() {
            // This initial false is overwritten on every path, so a closed test still yields true
            // below.
            var flag = false
            if (USE_AB_PRICE_TEST_OPEN) {
                val uiFlag: Int = SaveUtils.getInstance(UIUtils.getContext()).getInt(TIME_PRICE_FLAG_KEY, -1)
                if (uiFlag == -1) {
                    flag = getUserFlagRandom()
                    SaveUtils.getInstance(UIUtils.getContext()).putInt(TIME_PRICE_FLAG_KEY, if (flag) 1 else 0)
                } else {
                    flag = uiFlag == 1
                }
            } else {
                flag = true
            }
            return flag
        }

    /**
     * Returns false until setMonthAbTest has run at least once.
     */
    fun isMonthAbTestA(): Boolean {
        return SaveUtils.getInstance(UIUtils.getContext())
            .getBoolean(MM_TEST_KEY, false)
    }

    fun setServerMonthAbTestA(isA: Boolean) {
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean(server_MM_TEST_KEY, isA)
    }

    fun isServerMonthAbTestA(): Boolean {
        return SaveUtils.getInstance(UIUtils.getContext())
            .getBoolean(server_MM_TEST_KEY, false)
    }

    fun setLocalMonthAbTestA(isA: Boolean) {
        SaveUtils.getInstance(UIUtils.getContext()).putBoolean(local_MM_TEST_KEY, isA)
    }

    fun isLocalMonthAbTestA(): Boolean {
        return SaveUtils.getInstance(UIUtils.getContext())
            .getBoolean(local_MM_TEST_KEY, false)
    }

    /**
     * Only changes memory and resets on restart; the group already stored is not cleared, so
     * reopening returns the earlier draw.
     */
    fun openABTest(isOpen: Boolean) {
        USE_AB_TEST_OPEN = isOpen
    }

    fun openTimePriceABTest(isOpen: Boolean) {
        USE_AB_PRICE_TEST_OPEN = isOpen
    }

    val isOpenTimePriceABTest: Boolean
        get() = USE_AB_PRICE_TEST_OPEN

    /**
     * Draws 100000 times and prints the fraction that came out true, which should be close to 0.5.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        var sum: Int = 0
        val testTime: Int = 100000
        for (i in 0 until testTime) {
            if (getUserFlagRandom()) {
                sum++
            }
        }
        print("\npersent:" + sum / testTime.toDouble())
    }

    private var USE_AB_TEST_OPEN: Boolean = false//false为不开启A/B测试
    private var USE_AB_PRICE_TEST_OPEN: Boolean = false
    private const val TAG: String = "ABTestUtils"
    public const val ABTestGlobalId2: String = "WUTSAPPER_PRICE_202202"
    public const val ABTestGlobalId3: String = "WUTSAPPER_PRICE_202203"
    public const val ABTestGlobalId5: String = "WUTSAPPER_ACTIVITY_221115"
    /**
     * These are the SaveUtils keys; renaming one makes every user look unassigned and draw again.
     */
    private const val AB_TEST_FLAG_KEY: String = "ab_test_flag"
    private const val TIME_PRICE_FLAG_KEY: String = "TimePriceFlag"
    private const val MM_TEST_KEY: String = "MonthAbTestA"
    private const val server_MM_TEST_KEY: String = "ServerMonthAbTestA"
    private const val local_MM_TEST_KEY: String = "LocalMonthAbTestA"

    public const val ABTESTGlobalMonth: String = "Wutsapper_PriceAB_TEST_ID240806"
    public const val ABTestGlobalId: String = "WUTSAPPER_PRICE_202201"

}
