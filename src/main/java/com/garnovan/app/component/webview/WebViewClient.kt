package com.garnovan.app.component.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import com.lzyzsd.jsbridge.BridgeWebView
import com.lzyzsd.jsbridge.BridgeWebViewClient

class WebViewClient(private val context:Context,webView: BridgeWebView) : BridgeWebViewClient(webView){
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        var canHandler = false
        // With a null request the safe call yields null, whose toString is "null", so the URL ends
        // up in the super branch.
        var url = request?.url.toString()
        // Because this branch returns true, any link or redirect the page follows to an http(s)
        // address leaves the WebView. There is no try/catch around this launch.
        if (url.startsWith("https://")||url.startsWith("http://")){
            canHandler = true
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW,uri)
            context.startActivity(intent)
        }else if (url.startsWith("weixin://wap/pay?")||
            url.startsWith("weixin://")){
            canHandler = true
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                val msg: String
                if (url.startsWith("weixin://wap/pay?")||url.startsWith("weixin://")) {
                    msg = "未检测到微信，请先安装微信客户端"
                } else if(url.startsWith("alipays://")||url.startsWith("alipay")){
                    msg = "未检测到支付宝，请先安装支付宝客户端"
                }else{
                    msg = "启动应用失败，请检查是否安装"
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }else if (url.startsWith("alipays://")||
            url.startsWith("alipay")){
            canHandler = true
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                val msg: String
                if (url.startsWith("weixin://wap/pay?")||url.startsWith("weixin://")) {
                    msg = "未检测到微信，请先安装微信客户端"
                } else if(url.startsWith("alipays://")||url.startsWith("alipay")){
                    msg = "未检测到支付宝，请先安装支付宝客户端"
                }else{
                    msg = "启动应用失败，请检查是否安装"
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }else {
            // Other schemes are left to BridgeWebViewClient, and its return value is passed
            // through unchanged.
            canHandler = super.shouldOverrideUrlLoading(view, request)
        }
        // true means the WebView does not load the URL itself, even when the external launch
        // failed.
        return canHandler
    }
}
