package app;

import arc.function.FunctionErrorException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpression;

import org.xml.sax.InputSource;

/**
 * An XPath expression, evaluated on the root element of the metadata that
 * EvaluationContext.current holds (on an empty document when there is none).
 */
public class CompiledFunction
{
   private final XPathExpression expression;

   public CompiledFunction(XPathExpression expression)
   {
      this.expression = expression;
   }

   public Object evaluate() throws FunctionErrorException
   {
      EvaluationContext context = EvaluationContext.current.get();
      try
      {
         Object item = null;
         if (context != null && context.metadata != null)
         {
            InputSource xml = new InputSource(new StringReader(context.metadata.toString()));
            item = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
         }
         return expression.evaluate(item);
      }
      catch (Exception e)
      {
         throw new FunctionErrorException(e);
      }
   }
}
