/*
 * Gives names to the result codes of a one-tap phone-number login flow, so callers compare the
 * returned code against constants instead of literals. Codes beginning with 600 report results and
 * failures of environment checks, carrier lookup, token and masked-number retrieval, and interface
 * limits. Codes beginning with 700 report user actions on the authorization page and its privacy
 * confirmation dialog. The values are strings, so comparisons must use string equality, e.g. code
 * == PNSReturnCode.SUCCESS matches "600000" but not the number 600000.
 */
package com.garnovan.app.constant

/**
 * Holds only constants with no code-to-meaning lookup, so callers need a fallback for any code
 * string not listed here.
 */
object PNSReturnCode {

    // 600000：成功
    const val SUCCESS = "600000"

    // 600021：运营商发生变化
    const val CARRIER_CHANGED = "600021"

    // 600025：环境检查失败，终端当前无法完成登录操作
    const val ENV_CHECK_FAIL = "600025"

    // 600017：app 信息解析失败
    const val DECODE_APP_INFO_FAILED = "600017"

    // 600018：手机黑名单
    const val PHONE_BLACK = "600018"

    // 600026：预登录并未唤起授权页，直接唤起授权页
    const val CALL_PRE_LOGIN_IN_AUTH_PAGE = "600026"

    // 600001：唤起授权页成功。
    const val LOGIN_CONTROLLER_PRESENT_SUCCESS = "600001"

    // 600002：唤起授权页失败。
    const val LOGIN_CONTROLLER_PRESENT_FAILED = "600002"

    // 700000：点击授权页返回按钮。
    const val LOGIN_CONTROLLER_CLICK_CANCEL = "700000"

    // 700001：点击切换按钮
    const val LOGIN_CONTROLLER_CLICK_CHANGE_BTN = "700001"

    // 700002：点击登录
    const val LOGIN_CONTROLLER_CLICK_LOGIN_BTN = "700002"

    // 700003：点击授权页复选框
    const val LOGIN_CONTROLLER_CLICK_CHECK_BOX_BTN = "700003"

    // 700004：点击协议
    const val LOGIN_CONTROLLER_CLICK_PROTOCOL = "700004"

    // 700010
    // 通知无需关闭授权页
    const val LOGIN_CONTROLLER_SUSPEND_DIS_MISS_VC = "700010"

    // 700006：登录按钮点击触发二次弹框，需要用户决定是否继续
    const val LOGIN_CLICK_PRIVACY_ALERT_VIEW = "700006"

    // 700007：用户关闭二次弹框
    const val LOGIN_PRIVACY_ALERT_VIEW_CLOSE = "700007"

    // 700008：用户点击继续登录
    const val LOGIN_PRIVACY_ALERT_VIEW_CLICK_CONTINUE = "700008"

    // 700009：用户点击隐私协议（一键登陆协议）
    const val LOGIN_PRIVACY_ALERT_VIEW_PRIVACY_CONTENT_CLICK = "700009"

    // 600008：网络环境不支持一键登录（数据网络未开启、wifi环境）
    const val NO_CELLULAR_NETWORK = "600008"

    // 600007：无 SIM 卡导致获取运营商信息错误
    const val NO_SIM_CARD = "600007"

    // 600009：运营商不支持或无法获取数据流量
    const val UNKNOWN_OPERATOR = "600009"

    // 600010：未知错误
    const val UNKNOWN_ERROR = "600010"

    // 600004：获取运营商信息失败
    const val GET_OPERATOR_INFO_FAILED = "600004"

    // 600011：登录失败（获取登录token失败）
    const val GET_TOKEN_FAILED = "600011"

    // 600012：获取脱敏手机号失败
    const val GET_MASK_PHONE_FAILED = "600012"

    // 600013：接口降级
    const val INTERFACE_DEMOTED = "600013"

    // 600014：接口频率限制
    const val INTERFACE_LIMITED = "600014"

    // 600015：接口超时
    const val INTERFACE_TIMEOUT = "600015"

}
