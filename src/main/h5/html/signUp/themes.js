/* The contests that signUp.html offers, by themeId (RegistrationActivity's INTENT_FLAG_TYPE). */
window.SIGNUP_THEMES = {
    '1': {
        name: '英语口语大赛报名',
        notifyAddress: '',
        contests: [
            { id: 101, title: '小学英语口语大赛（初赛）', stage: '初赛', area: '线上赛区', duration: 30, fee: 0 },
            { id: 102, title: '小学英语口语大赛（复赛）', stage: '复赛', area: '市级赛区', duration: 45, fee: 30 }
        ]
    },
    '2': {
        name: '作文大赛报名',
        notifyAddress: '',
        contests: [
            { id: 201, title: '小学生作文大赛', stage: '初赛', area: '线上赛区', duration: 60, fee: 0 }
        ]
    }
};
