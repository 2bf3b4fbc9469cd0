/*
 * Declares two fetch operations, each taking a String plus a continuation argument and returning a
 * plain Object.
 */
package app.network;

public interface ArticleService {
    Object fetchAuthToken(String xml, u8.d_2<? super q8.h_2<String>> continuation);
    Object fetchArticle(String url, u8.d_2<? super q8.m_2> continuation);
}
