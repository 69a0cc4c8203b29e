/*
 * Shows the members of one class in a grid, with a member count. The Clazz arrives in the
 * INTENT_FLAG_OBJ extra; init sets the title and attaches an empty ClassMemberAdapter, and
 * loadData asks MeDao for the members and refills the adapter from the result. The clazz field is
 * shared between init and loadData, so loadData depends on init having read the extra. With no
 * class in the intent, the title falls back to generic text and nothing is requested.
 */
package com.caldario.epaper.modules.me.ui.clazz;

import android.widget.GridView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.adapter.ClassMemberAdapter;
import com.caldario.epaper.modules.me.bean.ClassMember;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.mobilelib.ui.BaseActivity;

import java.util.List;

/**
 * 班级成员：INTENT_FLAG_OBJ 的班级的全部成员，三列头像和姓名。
 */
public class ClassMemberActivity extends BaseActivity {

    private GridView memberGrid;
    private TextView memberCountView;
    private ClassMemberAdapter memberAdapter;
    private Clazz clazz;

    @Override
    protected int setView() {
        return AppResources.LayoutRes.activity_class_member;
    }

    @Override
    protected void findViews() {
        memberGrid = (GridView) findViewById(AppResources.IdRes.gv_class_members);
        memberCountView = (TextView) findViewById(AppResources.IdRes.tv_member_count);
    }

    @Override
    protected void init() {
        clazz = (Clazz) getIntent().getSerializableExtra("INTENT_FLAG_OBJ");
        setTitleText(clazz != null ? clazz.getClassName() : getString(AppResources.StringRes.class_member));
        memberAdapter = new ClassMemberAdapter(this, 1);
        memberGrid.setAdapter(memberAdapter);
    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void loadData() {
        // With no class there is no id to ask for, so the grid stays empty and no progress circle
        // appears.
        if (clazz == null) {
            return;
        }
        showCricleProgress();
        MeDao.getInstance().getClassMember(EApplication.appId, clazz.getClassId(), 1, 1,
                new ServerErrorHandler(this, "" + EApplication.getInstance().getUserInfo().getUserId()) {
                    @Override
                    public void success(Object result) {
                        hideCricleProgress();
                        // The handler delivers the member list as a plain Object, so it is cast
                        // here.
                        List<ClassMember> members = (List<ClassMember>) result;
                        // Clearing before adding makes a repeated load replace the grid rather
                        // than append to it; a null list leaves the grid empty.
                        memberAdapter.clearMembers();
                        if (members != null) {
                            memberAdapter.addMembers(members);
                        }
                        // The count comes from the returned list, not from the adapter: 32 members
                        // fill class_member_count with 32, and a null result fills it with 0.
                        memberCountView.setText(getString(AppResources.StringRes.class_member_count,
                                members == null ? 0 : members.size()));
                    }

                    // As on the name screen, the code-carrying overload shows the server's message
                    // and the other shows request_failed, each after the base handler has run.
                    @Override
                    public void failed(int errorCode, Object error) {
                        super.failed(errorCode, error);
                        hideCricleProgress();
                        showToastError(errorCode, error);
                    }

                    @Override
                    public void failed(Object error) {
                        super.failed(error);
                        hideCricleProgress();
                        showToastError(AppResources.StringRes.request_failed);
                    }
                });
    }
}
