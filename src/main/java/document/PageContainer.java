package document;

/** The view that shows the pages of a document (PdfViewPageFragment). */
public interface PageContainer {
}
