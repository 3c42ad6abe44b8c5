package kr.e777.MomoCallSales.network;

/**
 * A failed request's result, as BaseResultListener.onFailed receives it. Nothing reads a member of it yet.
 */
public class ResultEntry {
}
