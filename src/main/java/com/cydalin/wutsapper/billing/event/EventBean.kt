package com.cydalin.wutsapper.billing.event

/**
 * The campaign/config answer of the event API (EventApiService.requestActivity), also kept as JSON
 * in EventManager's cache: the buy offer (sku list and header image), the campaign alert page, the
 * AB tests and the "new version" dialog.
 */
class EventBean {
    var buy: SkuBean = SkuBean()
    var alert: Alert? = null
    var ab_test: List<ABTestInfo> = ArrayList()
    var activity: ActivityInfo? = null

    class SkuBean {
        var sku_list: List<SkuInfo>? = null
        var header_img: String? = null
    }

    class SkuInfo {
        var sku: String = ""
        var button_text: String = ""
        var tag: String = ""
        /** Share of the original price that is charged, e.g. 0.35. */
        var sku_off: Double = 0.0
        /** "-1" hides the discount badge. */
        var trial_tip: String = ""
    }

    /**
     * The campaign page shown by EventDialogFragment. check_purchased: 1 only for users who
     * bought or tried, 2 only for the others, anything else for everybody; shown at most
     * start_alert_count times per alert id.
     */
    class Alert {
        var id: Int = 0
        var sku: String = ""
        var sku_off: Double = 0.0
        var alert_url: String = ""
        var check_purchased: Int = 0
        var start_alert_count: Int = 0
    }

    class ABTestInfo {
        var test_id: String = ""
        /** 0 random, 1 plan A, other values plan B. */
        var plan: Int = 0
    }

    class ActivityInfo {
        var new_alert: NewAlert? = null
    }

    class NewAlert {
        var new_version: NewVersionBean? = null
    }

    /** The home's "new function" dialog for one app version. */
    class NewVersionBean {
        var version: String = ""
        var image: String = ""
        var title: String = ""
        var body: String = ""
        var button_text: String = ""
    }
}
