package com.melnoro.tonghua.framework;

/**
 * 消息定义 数字手工设置 为的是防止重复
 */
public class MsgDef {

	/**
	 * 数据表单发表成功
	 */
	public final static int PUBLISH_SUCCESS = 0X01;

	/**
	 * 滚动滑动 图片 发现上次滚动停止，目前又开始滚动时 需要判断最后一条是否可见 然后加载所有正在显示的图片
	 */
	public final static int SCROLLING_UN_LOAD_IMG = 0X02;

	/**
	 * 滚动停止后如果有上次未加载图片 则加载
	 */
	public final static int UN_SCROLL_LOAD_IMG = 0X03;

	/**
	 * 发表评论成功 更新显示数量
	 */
	public final static int COMMENT_SUCCESS = 0X04;

	/**
	 * 清除缓存 通知主界面检查缓存
	 */
	public final static int CLEAR_CACHE = 0X05;

	/**
	 * 当前最新，请求更新时返回最新的tab 可能与当前的一致不需要更新 另外一种情况 服务器返回下一个需要更新的版本
	 * 
	 */
	public final static int OBTAIN_UPDATE_SUCCESS = 0X06;

	/**
	 * 修改用户头像成功
	 */
	public final static int UPDATE_AVATAR_SUCCESS = 0X07;

	/**
	 * 播放结束 需要重置播放状态
	 */
	public final static int END_OF_PLAY = 0X08;

	/**
	 * 修改头像
	 */
	public final static int UPDATE_AVATAR = 0X09;

	/**
	 * 信息帖发表成功
	 */
	public static final int PUBLISH_BOOK_SUCCESS = 0X17;

	/**
	 * 发表失败
	 */
	public static final int PUBLISH_BOOK_FAIL = 0X18;

	/**
	 * 发表活动表单失败
	 */
	public static final int PUBLISH_FAIL = 0X12;

	/**
	 * 表单删除成功
	 */
	public static final int DELETE_ITEM_SUCCESS = 0X11;

	/**
	 * 评论发表失败
	 */
	public static final int COMMENT_FAIL = 0X10;

	/**
	 * 首页列表Item的喜欢数量改变
	 */
	public static final int HOME_PAGE_LIST_ITEM_CHANGED = 0X13;

	/**
	 * 首页列表Item 的评论数量改变
	 */
	public static final int HOME_PAGE_LIST_ITEM_COMMENT_COUNT_CHANGED = 0X21;

	/**
	 * 我的个人中心 此消息代表切换到我的页面
	 */
	public static final int User_PAGE_ME = 0X23;

	/**
	 * 我的个人中心 此消息代表切换到ALl全部页面
	 */
	public static final int User_PAGE_ALL = 0X22;

	public static final int UPDATE_NICK = 0X14;

	/**
	 * 微博消息集合
	 */
	public static final int WEIBO_MSG = 0X15;

	/**
	 * 用户登陆后的token过期
	 */
	public static final int TOKEN_IS_DUED = 0X16;

	/**
	 * 通知用户个人信息数据更新
	 */
	public static final int USER_INFO = 0X19;

	/**
	 * 数量太多了 不要放在前面 否则出现相同数字的情况
	 */
	public static final int MSG_NUMBER = 32;
}
