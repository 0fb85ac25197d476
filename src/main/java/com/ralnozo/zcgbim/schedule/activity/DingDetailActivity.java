package com.ralnozo.zcgbim.schedule.activity;

import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;

/**
 * 搜索结果中的提醒详情：提醒由调用者放在静态 dingInfo 中；修改后返回 RESULT_OK，搜索界面据此重新搜索
 */
public class DingDetailActivity extends DingDetailNewActivity {

    public static ScheduleBaseInfo dingInfo;

    @Override
    protected boolean loadBean() {
        dingBean = dingInfo;
        return false;
    }

    @Override
    protected void onDingChanged() {
        dingInfo = dingBean;
        setResult(RESULT_OK);
    }
}
