/*
 * Holds the cloud endpoint, keys and log root path that Authentication passes into SDK init.
 */
package com.fenrorex.hcicloud

import com.fenrorex.universal.common.Constant

object HCIConstant {
    const val CLOUD_URL = "api.hcicloud.com:8888"
    const val APP_KEY = "YOUR_APP_KEY"
    const val DEVELOP_KEY = "YOUR_DEVELOPER_KEY"
    val ROOT_PATH = Constant.ROOT_PATH + "/hcicloud"
}
