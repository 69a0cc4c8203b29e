/*
 * Called to delete the saved account at position within accounts.
 */
package com.caldario.epaper.modules.login;

import com.caldario.epaper.bean.UserAccountInfo;

import java.util.List;

/**
 * 删除保存的账号
 */
public interface AccountRemoveListener {
    void onAccountRemove(List<UserAccountInfo> accounts, int position);
}
