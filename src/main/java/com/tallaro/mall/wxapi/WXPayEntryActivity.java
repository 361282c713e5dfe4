package com.tallaro.mall.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

// For WeChat Pay redirect
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
