/*
 * Gson fills these public fields by name from the JSON reply: one document per matching address,
 * with coordinates kept as strings.
 */
package kr.e777.MomoCallSales.kakao;

import java.util.List;

/**
 * The map service's reply to an address search.
 */
public class AddressToGEOVO {
    public List<Document> documents;

    public static class Document {
        /**
         * 경도 (longitude)
         */
        public String x;
        /**
         * 위도 (latitude)
         */
        public String y;
    }
}
