package pdf.media;

/** References from text templates to an article's values. */
public final class ArticleRefs {

    /**
     * Holds only the nested interface, so it is never instantiated.
     */
    private ArticleRefs() {
    }

    /** Something that names an article and answers for its values. */
    public interface ArticleRef {

        String lookup(String name);

        PageMedia.ArticleMedia asArticle();
    }
}
