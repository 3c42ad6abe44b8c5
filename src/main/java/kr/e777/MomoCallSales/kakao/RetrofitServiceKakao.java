/*
 * Declares one GET call whose query, page and size become URL parameters; the reply is decoded as
 * AddressToGEOVO.
 */
package kr.e777.MomoCallSales.kakao;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The map service's address search.
 */
public interface RetrofitServiceKakao {
    @GET("v2/local/search/address.json")
    Call<AddressToGEOVO> getInfoFromAddress(@Query("query") String query, @Query("page") int page, @Query("size") int size);
}
