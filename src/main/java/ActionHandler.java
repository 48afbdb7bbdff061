/**
 * 动作回调接口。
 */
public interface ActionHandler {
	/**
	 * @param type  类型标识
	 * @param actor 相关的 Actor
	 */
	void onAction(int type, Actor actor);
}
