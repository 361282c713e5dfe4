package com.tallaro.mall.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

// For WeChat OAuth redirect
public class WXEntryActivity extends AbsWXCallbackActivity {}
