package kr.e777.MomoCallSales.obj;

/**
 * 갤러리 이미지 정보 obj
 */
public class CustomGallery {
    /**
     * 이미지 경로
     */
    public String sdcardPath;
    /**
     * 선택 여부
     */
    public boolean isSeleted = false;
    /**
     * 이미지 위치
     */
    public int nPosition = 0;
}
