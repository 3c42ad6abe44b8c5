package kr.e777.MomoCallSales.obj;

/**
 * 색상 정보 obj. RegistActivity only declares a list of it.
 */
public class ColorInfo {
}
