// Stand-in for the China Telecom Egame billing SDK's listener, which can't be had here.
package cn.egame.terminal.paysdk;

public interface EgamePayListener {
	void paySuccess(String payAlias);

	void payFailed(String payAlias, int errorInt);

	void payCancel(String payAlias);
}
