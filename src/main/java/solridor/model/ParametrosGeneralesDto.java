/*
 * Holds the server's general parameters as a plain bean with nullable fields and no logic.
 * versionApp and versionDoc are kept as text, so any comparison of versions is left to the caller.
 */
package solridor.model;

/**
 * The application's parameters kept by the server.
 */
public class ParametrosGeneralesDto {

    private Integer id;
    private String versionApp;
    private String versionDoc;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getVersionApp() {
        return versionApp;
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }

    public String getVersionDoc() {
        return versionDoc;
    }

    public void setVersionDoc(String versionDoc) {
        this.versionDoc = versionDoc;
    }
}
