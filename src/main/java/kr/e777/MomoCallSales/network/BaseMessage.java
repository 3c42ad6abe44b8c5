package kr.e777.MomoCallSales.network;

/**
 * 메시지 파라미터용 마커 인터페이스.
 */
public interface BaseMessage {
}
