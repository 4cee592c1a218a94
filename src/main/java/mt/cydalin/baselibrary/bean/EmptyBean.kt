package mt.cydalin.baselibrary.bean

/**
 *  describe： 空的protocol bean， 给protocol 使用 <br></br>
 */
object EmptyBean {

    override fun toString(): String {
        // Renders as a one-field JSON object naming the class, e.g. {"clazz":"EmptyBean"}.
        return "{\"clazz\":\"" + EmptyBean::class.java.simpleName + "\"}"
    }

}
