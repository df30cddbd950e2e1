package jenkins.war;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host program's web application: answers each request with its method, path,
 * query and body length, so a caller can see what reached it.
 */
public class EchoServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] body = req.getInputStream().readAllBytes();
        resp.setContentType("text/plain");
        resp.getWriter().println("jenkins.war: " + req.getMethod() + " " + req.getRequestURI()
                + (req.getQueryString() != null ? "?" + req.getQueryString() : "") + " (" + body.length + " bytes)");
    }
}
