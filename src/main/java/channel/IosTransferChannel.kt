package channel

import com.ws.socialtransfer.activity.MainToIosChannel

/**
 * The home's "to iPhone" entry (WhatsApp / WhatsApp Business, and GBWhatsApp): the standard
 * to-iOS flow, logged under its own tag.
 */
class IosTransferChannel : MainToIosChannel("IosTransferChannel")
