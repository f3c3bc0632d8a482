/*
 * Prints the hard-coded version string to standard output.
 */
package air.kr.lansara.mirror;

public class GetVersionCode {
	public static void main(String[] args) {
		// 이 부분을 수정해주세요★★★★★이잉~♪
		String strVersion = "1.0.5";
		
		System.out.println(strVersion);
	}
}
