/*
 * Holds a visitor uid, which is zero until set.
 */
package mt.cydalin.baselibrary.bean

class VisitorInfoBean {

    var uid:Long=0


}
