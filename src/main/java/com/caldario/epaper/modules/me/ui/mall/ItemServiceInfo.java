/*
 * Holds the callback through which a mall service's price picker reports the chosen price, paid
 * amount and quantity.
 */
package com.caldario.epaper.modules.me.ui.mall;

/**
 * 商城中一个服务的价格选择。
 */
public class ItemServiceInfo {

    /**
     * 选中一个价格时通知：price 标价，amount 实付金额，snum 购买数量（月数）。
     */
    public interface OnPriceChangeListener {
        void onPriceSelected(float price, float amount, int snum);
    }
}
