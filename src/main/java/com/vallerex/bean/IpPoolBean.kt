/*
 * Holds one ip and port entry of a pool, with its usage state.
 */
package com.vallerex.bean

data class IpPoolBean(
    var ip:String="",
    var port:Int=0,
    var priority:Int=1,
    var isCanUse:Boolean=true,
    var lastUseTime:Long=0,
    var type:Int=0,
)
