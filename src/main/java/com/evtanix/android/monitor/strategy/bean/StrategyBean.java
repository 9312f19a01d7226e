/*
 * Holds the server strategy: a list of per-module config entries plus a public key and its id,
 * mapped from the configs, pub_key_id and pub_key JSON keys. getConfig looks up one module's
 * config string by exact module name.
 */
package com.evtanix.android.monitor.strategy.bean;

import androidx.annotation.Keep;

import java.util.LinkedList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * 服务端策略实体bean
 */
@Keep
public class StrategyBean {
    /// 不同模块的配置内容
    @SerializedName("configs")
    private List<StrategyConfigListBean> configs;
    /// 公钥编号，指定服务端第多少套公钥
    @SerializedName("pub_key_id")
    private String keyId;
    /// 公钥
    @SerializedName("pub_key")
    private String pubKey;

    /**
     * A null or empty list is first replaced by a one-entry LinkedList holding a default entry, so
     * getConfigs returns non-null after this call. A null module or no match returns null, and
     * with duplicate modules the first match wins.
     */
    public String getConfig(String module) {
        if (configs == null || configs.isEmpty()) {
            configs = new LinkedList<>();
            configs.add(new StrategyConfigListBean());
        }
        if (module == null) {
            return null;
        }
        for (StrategyConfigListBean configListBean : configs) {
            if (module.equals(configListBean.getModule())) {
                return configListBean.getConfig();
            }
        }
        return null;
    }

    public List<StrategyConfigListBean> getConfigs() {
        return configs;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getPubKey() {
        return pubKey;
    }

    public void setConfigs(List<StrategyConfigListBean> configs) {
        this.configs = configs;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }
}
