package vn.zenderix.DBTools.Writers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueNULL;
import vn.zenderix.DBTools.ESIValueOutput;

/**
 * <h1>ESI Tree-Base Writer</h1>
 * <p>
 * A tree like output. It's useful for document base format like JSON, XML.
 */
abstract class ImplTreeBaseWriter implements ESIWriter
{

  /**
   * Reserved for open, close writing state information.<BR>
   */
  protected enum WRITER_STATE
  {

    /**
     * Entry for root.<BR>
     */
    ELM_ROOT_ENTRY,
    /**
     * Entry for array root.<BR>
     */
    ELM_ROOT_ARRAY_ENTRY,
    /**
     * Entry for Value Set/object.<BR>
     */
    ELM_OBJECT_ENTRY,
    /**
     * Entry for value array.<BR>
     */
    ELM_ARRAY_ENTRY,
    /**
     * Entry for result set.<BR>
     */
    ELM_RESULT_ENTRY,
    /**
     * Entry for result rows.<BR>
     */
    ELM_RESULT_ROWS_ENTRY,
    /**
     * Entry for fragment (write stream directly to output element value).<BR>
     */
    ELM_FRAGMENT_ENTRY
  }

  /**
   * Initial configuration properties.<BR>
   */
  protected Properties prop = null;

  /**
   * Used to write as more items with same name in array object.<BR>
   */
  protected boolean first_item = true;

  /**
   * Closed the writer.<BR>
   */
  protected boolean closed = false;

  /**
   * Writable or not if something goes wrong in writing that set this to false.
   * If not writable writer must ignore all write requests.<BR>
   */
  protected boolean writable = false;

  /**
   * If the result set is written as array item.<BR>
   */
  protected boolean asArrayItem = false;

  /**
   * For meta less write mode, the row number of the written rows.<BR>
   */
  protected int writeCount = 0;

  /**
   * Shared by every writer instance as the "print all columns" mask. Its 2048 entries
   * bound the column count on the meta and meta-less paths, and nothing may write into it.
   */
  static final boolean[] defaultPrints = new boolean[MAX_RESULT_COLUMN_COUNT];
  static
  {
    // Every column defaults to printed.
    for (int i = 0; i < defaultPrints.length; i++)
    {
      defaultPrints[i] = true;
    }
  }

  /**
   * The debug list.<BR>
   */
  private List<ESIVSet> debugList = null;

  /**
   * The warning list.<BR>
   */
  private List<ESIException> warningList = null;

  /**
   * The name for error traces of this class. It's initial with Logger.getLogger
   * function, the same name as class name or use document name.<BR>
   */
  protected Logger logger = Logger.getLogger(
          ImplTreeBaseWriter.class.getName());

  /**
   * The current path stack.<BR>
   */
  protected final Stack<String> elmStack;

  /**
   * The current block type stack.<BR>
   */
  protected final Stack<WRITER_STATE> typeStack;

  /**
   * The writer descriptor.<BR>
   */
  protected final ImplTreeBaseDescriptor writerConfig;

  /**
   * The output for writer.<BR>
   */
  protected final OutputStream output;

  /**
   * Build writer for write request.<BR>
   *
   * @param config the tree base descriptor
   * @param output output for writer data.<BR>
   */
  protected ImplTreeBaseWriter(ImplTreeBaseDescriptor config,
          OutputStream output)
  {
    this.output = output;
    this.writerConfig = config;
    elmStack = new Stack();
    typeStack = new Stack();
  }

  /**
   * The configuration of writer.<BR>
   *
   * @return the configuration of writer.<BR>
   */
  @Override
  public ESIWriterDescriptor getDescriptor()
  {
    return writerConfig;
  }

  /**
   * Close writer.<BR>
   * @throws ESIException
   */
  @Override
  public void close() throws ESIException
  {
    if (closed)
    {
      return;
    }
    // Set first, so a failed close is not repeated by a second call.
    closed = true;

    // An unfinished fragment is closed together with its writer and buffer. Its content is not
    // written to the output.
    if (fragOutput != null)
    {
      if (fragWriter != null)
      {
        fragWriter.close();
      }
      fragWriter = null;
      try
      {
        fragOutput.close();
      } catch (IOException e)
      {
        throw new ESIException(e);
      }
    }

    // The output stream is only flushed here, not closed.
    try
    {
      output.flush();
    } catch (IOException e)
    {
      throw new ESIException(e);
    }
  }

  /**
   * Writer already closed.<BR>
   *
   * @return if writer closed return true.<BR>
   */
  @Override
  public boolean isClosed()
  {
    return closed;
  }

  /**
   * Print ESI Parse Exception.<BR>
   *
   * @param parseExceptions the parsing exception map.<BR>
   */
  @Override
  public void printParseException(Map<String, ESIException> parseExceptions)
  {
    assert !closed : "Writer is already closed!";
    if (!writable)
    {
      // Once writing has stopped, parse exceptions go only to the log.
      logger.warning(parseExceptions.toString());
      return;
    }
    try
    {
      // Without parseExceptionName, each exception becomes an element named by its map key. With
      // it, every item of an array uses that name and the key goes in the exception-name slot.
      if (writerConfig.parseExceptionName == null)
      {
        beginValueSet(writerConfig.parseExceptionContainer);
      } else
      {
        beginValueArray(writerConfig.parseExceptionContainer);
      }
      for (String name : parseExceptions.keySet())
      {
        ESIException e = parseExceptions.get(name);
        if (writerConfig.parseExceptionName == null)
        {
          writeException(name, e.getCode(), e.getName(), e.getMessage(),
                  e.getCause());
        } else
        {
          writeException(writerConfig.parseExceptionName, e.getCode(),
                  name, e.getMessage(), e.getCause());
        }
      }
    } catch (ESIException e)
    {
      logger.warning(e.toString());
    }
    // The end call sits outside the try, so the container is closed even when writing an exception
    // failed.
    if (writerConfig.parseExceptionName == null)
    {
      endValueSet();
    } else
    {
      endValueArray();
    }
  }

  /**
   * Print error before process start.<BR>
   *
   * @param name name for error object of writer.<BR>
   * @param message error message for output.<BR>
   */
  @Override
  public void printError(String name, String message)
  {
    if (!closed)
    {
      // Unwinds to the root, or starts a document, so the error is written at root level.
      openOrGoRoot(true);
      writeException(writerConfig.errorContainer, 0, name,
              message, null);
      // All later write calls become no-ops. endDocument then sends warnings and debug entries to
      // the log instead of the document.
      writable = false;

    }
  }

  /**
   * Print number of warning exceptions.<BR>
   *
   * @param listOfException List of exceptions in wrong format.<BR>
   */
  @Override
  public void printWarning(List<ESIException> listOfException)
  {
    assert !closed : "Writer is already closed!";
    // The first list is kept by reference, and later lists are appended into it.
    if (warningList == null)
    {
      warningList = listOfException;
    } else
    {
      warningList.addAll(listOfException);
    }
  }

  /**
   * Print wrong format Exception.<BR>
   *
   * @param e Exception to print.<BR>
   */
  @Override
  public void printException(Exception e)
  {
    if (!closed)
    {
      openOrGoRoot(true);
      writeException(writerConfig.errorContainer, 0,
              e.getClass().getCanonicalName(),
              e.getMessage(), e.getCause());
      writable = false;

    }
  }

  /**
   * Print ESIException.<BR>
   *
   * @param e Exception to print.<BR>
   */
  @Override
  public void printException(ESIException e)
  {
    if (!closed)
    {
      openOrGoRoot(true);
      writeException(writerConfig.errorContainer, e.getCode(),
              e.getName(), e.getMessage(), e.getCause());
      writable = false;

    }
  }

  /**
   * Copy a list of debug messages to this writer.<BR>
   *
   * @param list list to add to debug messages.<BR>
   */
  @Override
  public void attachDebugList(List<ESIVSet> list)
  {
    // The first list is adopted by reference, so later lists and printDebug entries are added into
    // the caller's list.
    if (debugList != null)
    {
      debugList.addAll(list);
    } else
    {
      debugList = list;
    }
  }

  /**
   * Check if has debug list.<BR>
   *
   * @return true if has debug list.<BR>
   */
  protected boolean isDebug()
  {
    return (debugList != null);
  }

  /**
   * Print Debug Value Set.<BR>
   *
   * @param vs Value Set to print as debug.<BR>
   *
   */
  @Override
  public void printDebug(ESIVSet vs)
  {
    assert !closed : "Writer is already closed!";
    // printDebug creates its own list only when none was attached.
    if (debugList == null)
    {
      debugList = new ArrayList();
    }
    debugList.add(vs);
  }

  /**
   * Enter a block.<BR>
   *
   * @param name the block name.<BR>
   * @param st the block starting type.<BR>
   */
  protected void enterBlock(String name, WRITER_STATE st)
  {
    elmStack.push(name);
    typeStack.push(st);
  }

  /**
   * Leave current pushed block.<BR>
   *
   * @param checkType check for leaving block type.<BR>
   * @return the left name.<BR>
   * @throws ESIException if stack is empty or stack top not match types.<BR>
   */
  protected String leaveBlock(WRITER_STATE... checkType)
          throws ESIException
  {
    if (typeStack.isEmpty())
    {
      throw new ESIException("Name tree stack is empty!");
    }
    // The type is popped before it is matched. With no checkType, any block type on top is
    // accepted.
    WRITER_STATE top = typeStack.pop();
    if (checkType.length == 0)
    {
      return elmStack.pop();
    }
    for (WRITER_STATE t : checkType)
    {
      if (top.equals(t))
      {
        return elmStack.pop();
      }
    }
    throw new ESIException("Type stack top is not correct!");
  }

  /**
   * Check if current block is one of input list type.<BR>
   *
   * @param checkType the check type list.<BR>
   * @return if in correct block return true.<BR>
   */
  protected boolean isInBlock(WRITER_STATE... checkType)
  {
    // An empty check list matches any state, including an empty stack.
    if (checkType.length == 0)
    {
      return true;
    }
    if (typeStack.isEmpty())
    {
      return false;
    }
    WRITER_STATE top = typeStack.peek();
    for (WRITER_STATE t : checkType)
    {
      if (top.equals(t))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Build current path name.<BR>
   *
   * @param root first character of path.<BR>
   * @param obj_delimiter for object delimiter.<BR>
   * @param array_delimiter for array delimiter.<BR>
   * @return current path in type and names.<BR>
   */
  protected String currentPath(String root, String obj_delimiter,
          String array_delimiter)
  {
    // Stack iterates from bottom to top, so the path runs from the root outward. With root "$",
    // ".", "[" and the blocks ROOT_ENTRY, OBJECT "a", ARRAY "b", the result is "$.a.b[".
    Iterator<WRITER_STATE> it = typeStack.iterator();
    Iterator<String> iti = elmStack.iterator();
    if (!it.hasNext())
    {
      return root;
    }
    StringBuilder sb = new StringBuilder(root);
    // The root name is skipped. Only the root type chooses the first delimiter.
    iti.next();
    WRITER_STATE s = it.next();
    if (WRITER_STATE.ELM_ROOT_ENTRY.equals(s))
    {
      sb.append(obj_delimiter);
    } else if (WRITER_STATE.ELM_ROOT_ARRAY_ENTRY.equals(s))
    {
      sb.append(array_delimiter);
    } else
    {
      // Any other type at the bottom means no document was begun through beginDocument.
      return "invalid-";
    }
    while (it.hasNext())
    {
      s = it.next();
      // Fragment blocks add nothing to the path (default case).
      String n = "";
      if (iti.hasNext())
      {
        n = iti.next();
      }
      switch (s)
      {
        case ELM_OBJECT_ENTRY:
        case ELM_RESULT_ENTRY:
          sb.append(n).append(obj_delimiter);
          break;
        case ELM_ARRAY_ENTRY:
        case ELM_RESULT_ROWS_ENTRY:
          sb.append(n).append(array_delimiter);
          break;
        default:
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Go to root and close all opened object.<BR>
   *
   * @param openIfNeeded if the writer is unopen a empty document.<BR>
   */
  private void openOrGoRoot(boolean openIfNeeded)
  {
    assert !closed : "Writer is already closed!";
    try
    {
      // A writer that was never begun has no open blocks. It gets a fresh document, and the error
      // lands directly under its root.
      if (openIfNeeded && !writable)
      {
        beginDocument("unopenned");
      } else
      {
        // The loop stops at depth 1, so the root entry stays on the stack for endDocument to
        // leave. Each open block is closed through its own end hook, innermost first, so the
        // output stays well formed.
        while (typeStack.size() > 1)
        {
          switch (typeStack.pop())
          {
            case ELM_OBJECT_ENTRY:
              // The type was already popped, so peek now shows the parent, which decides whether
              // the closed block was an array item.
              objectEnd(
                      typeStack.peek().equals(WRITER_STATE.ELM_ARRAY_ENTRY),
                      elmStack.pop());
              break;
            case ELM_RESULT_ENTRY:
              resultEnd(
                      typeStack.peek().equals(WRITER_STATE.ELM_ARRAY_ENTRY),
                      writerConfig.resultContainer,
                      elmStack.pop());
              break;
            case ELM_ARRAY_ENTRY:
              arrayEnd(
                      typeStack.peek().equals(WRITER_STATE.ELM_ARRAY_ENTRY),
                      elmStack.pop());
              break;
            case ELM_RESULT_ROWS_ENTRY:
              // A count of -1 tells resultRowEnd that the number of rows is unknown because the
              // rows block was cut short.
              resultRowEnd(writerConfig.resultContainer,
                      elmStack.pop(),
                      writerConfig.resultDataContainer,
                      -1);
              break;
            case ELM_FRAGMENT_ENTRY:
              // endFragmentWriter leaves the fragment block itself
              typeStack.push(WRITER_STATE.ELM_FRAGMENT_ENTRY);
              endFragmentWriter();
              break;
            case ELM_ROOT_ENTRY:
            case ELM_ROOT_ARRAY_ENTRY:
              assert false : "Invalid root not at top stack.";
              break;
          }
        }
      }
    } catch (ESIException e)
    {
      logger.warning(e.toString());
    }

  }

  /**
   * Begin write document.<BR>
   *
   * @param documentName name of document for logger
   * @throws ESIException when fail.<BR>
   */
  @Override
  final public void beginDocument(String documentName)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";

    assert !writable : "Document already begin!";

    assert typeStack.empty() : "typeStack has something!";

    writable = true;

    // Later log output of this writer goes to a logger named after the document.
    if (documentName != null)
    {
      logger = Logger.getLogger(documentName);
    }

    writerBegin(documentName, writerConfig.rootContainer);

    // The root block is pushed last. Every begin call depends on it being at the bottom of the
    // stack.
    if (writerConfig.isRootIsArray())
    {
      this.enterBlock(writerConfig.rootContainer,
              WRITER_STATE.ELM_ROOT_ARRAY_ENTRY);
    } else
    {
      this.enterBlock(writerConfig.rootContainer,
              WRITER_STATE.ELM_ROOT_ENTRY);
    }
  }

  /**
   * Abstract begin writer document.<BR>
   *
   * @param documentName the name of the document.<BR>
   * @param name of top node.<BR>
   * @throws ESIException when fail.<BR>
   */
  protected abstract void writerBegin(String documentName, String name)
          throws ESIException;

  /**
   * End document, log warnings and debugs.<BR>
   */
  @Override
  public void endDocument()
  {
    assert !closed : "Writer is already closed!";

    // With no open document, or after an error stopped writing, warnings and debug entries go to
    // the log, not the output.
    if (typeStack.isEmpty() || !writable)
    {
      if (warningList != null)
      {
        StringBuilder wsb = new StringBuilder();
        wsb.append("Writer-Warning-List: {[\n");
        for (ESIException e : warningList)
        {
          wsb.append(e.toString()).append('\n');
        }
        wsb.append("]\n");
        logger.warning(wsb.toString());
      }
      StringBuilder sb = new StringBuilder();
      if (debugList != null)
      {
        sb.append("DEBUG:[\n");
        for (ESIVSet d : debugList)
        {
          if (d.contains(writerConfig.debugSQLName)
                  && (d.get(writerConfig.debugSQLName) != null))
          {
            // Runs of tabs and newlines in the SQL text collapse into one space, so "SELECT
            // a\n\tFROM t" becomes "SELECT a FROM t". The debug value set is changed in place.
            d.putValue(writerConfig.debugSQLName,
                    d.get(writerConfig.debugSQLName)
                            .toString().replaceAll("[\\t\\n]+", " ").trim());
          }
          sb.append('{');
          for (String n : d.getNames())
          {
            sb.append(n).append(':').append(d.get(n)).append(", ");
          }
          sb.append("},\n");
        }
        sb.append("]\n");
      }
      logger.fine(sb.toString());
    } else
    {
      // Any still-open blocks are closed first, so warnings and debug entries sit directly under
      // the root, each container after a separator when the root already has content.
      openOrGoRoot(false);
      try
      {
        if (warningList != null)
        {
          if (!first_item)
          {
            if (writerConfig.isRootIsArray())
            {
              arrayNext(elmStack.peek());
            } else
            {
              objectNext(elmStack.peek());
            }
          }
          arrayBegin(writerConfig.isRootIsArray(),
                  writerConfig.warningContainer);

          int w = 0;
          for (ESIException e : warningList)
          {
            if (w++ > 0)
            {
              arrayNext(writerConfig.warningContainer);
            }
            writeWarning(e.getCode(), e.getName(), e);
          }

          arrayEnd(writerConfig.isRootIsArray(),
                  writerConfig.warningContainer);
          first_item = false;
        }
        if (debugList != null)
        {
          if (!first_item)
          {
            if (writerConfig.isRootIsArray())
            {
              arrayNext(elmStack.peek());
            } else
            {
              objectNext(elmStack.peek());
            }
          }

          arrayBegin(writerConfig.isRootIsArray(),
                  writerConfig.debugContainer);

          int k = 0;
          for (ESIVSet d : debugList)
          {
            // Each debug entry is written as an object item of the debug array, after a separator
            // from the entry before it, with its first element flagged.
            if (k++ > 0)
            {
              arrayNext(writerConfig.debugContainer);
            }
            this.objectBegin(true,
                    writerConfig.debugContainer);
            if (d.contains(writerConfig.debugSQLName)
                    && (d.get(writerConfig.debugSQLName) != null))
            {
              d.putValue(writerConfig.debugSQLName,
                      d.get(writerConfig.debugSQLName)
                              .toString().replaceAll("[\\t\\n]+", " ").trim());
            }
            int i = 0;
            for (String n : d.getNames())
            {
              objectElement(writerConfig.debugContainer,
                      n, d.get(n), i == 0);
              i++;
            }
            objectEnd(true,
                    writerConfig.debugContainer);
          }
          arrayEnd(writerConfig.isRootIsArray(),
                  writerConfig.debugContainer);
        }
      } catch (ESIException e)
      {
        System.err.println("Debug print error: " + e.getMessage());
      } catch (RuntimeException e)
      {
        e.printStackTrace();
      }
    }
    // Only a root entry may be left here. A failure is reported only when assertions are enabled.
    try
    {
      writerEnd(this.leaveBlock(
              WRITER_STATE.ELM_ROOT_ENTRY,
              WRITER_STATE.ELM_ROOT_ARRAY_ENTRY));
    } catch (ESIException e)
    {
      assert false : "End write error: " + e.getMessage();
    }
    // The stacks are cleared even if leaving the root failed, so the writer ends in an empty
    // state.
    typeStack.clear();
    elmStack.clear();
    writable = false;
  }

  /**
   * Tree base writer end document.<BR>
   *
   * @param name of top node.<BR>
   * @throws ESIException when fail.<BR>
   */
  protected abstract void writerEnd(String name)
          throws ESIException;

  /**
   * Write an exception, support writing value set as array.<BR>
   *
   * @param name first array name.<BR>
   * @param code number of error see {@link ESIException}<BR>
   * @param exceptionName another name for exception class.<BR>
   * @param message of exception.<BR>
   * @param cause cause of Exception if had like sub SQL exception
   */
  protected abstract void writeException(String name, int code,
          String exceptionName, String message, Throwable cause);

  /**
   * Write warning with exception in it.<BR>
   *
   * @param code the warning code.<BR>
   * @param name the warning name.<BR>
   * @param e the warning exception.<BR>
   */
  protected abstract void writeWarning(int code, String name,
          Exception e);

  /**
   * Write begin array.<BR>
   *
   * @param asItemInArray this array as item in parent array.<BR>
   * @param name begin array name or tag.<BR>
   * @throws ESIException
   */
  protected abstract void arrayBegin(boolean asItemInArray, String name)
          throws ESIException;

  /**
   * Write end array.<BR>
   *
   * @param asItemInArray this array as item in parent array.<BR>
   * @param name end array name or tag.<BR>
   * @throws ESIException
   */
  protected abstract void arrayEnd(boolean asItemInArray, String name)
          throws ESIException;

  /**
   * Write one item in array.<BR>
   *
   * @param arrayName with parent name.<BR>
   * @param v the value to write.<BR>
   * @param first this item is the first one or others.<BR>
   * @throws ESIException
   */
  protected abstract void arrayItem(String arrayName, ESIValue v,
          boolean first)
          throws ESIException;

  /**
   * Write the separator before the next item of array.<BR>
   *
   * @param arrayName with parent name.<BR>
   * @throws ESIException
   */
  protected abstract void arrayNext(String arrayName)
          throws ESIException;

  /**
   * Open an object write.<BR>
   *
   * @param asArrayItem this object as item in parent array.<BR>
   * @param name begin object name or tag.<BR>
   * @throws ESIException
   */
  protected abstract void objectBegin(boolean asArrayItem, String name)
          throws ESIException;

  /**
   * Close an object write.<BR>
   *
   * @param asArrayItem this object as item in parent array.<BR>
   * @param name end object name or tag.<BR>
   * @throws ESIException
   */
  protected abstract void objectEnd(boolean asArrayItem, String name)
          throws ESIException;

  /**
   * Write one element in object.<BR>
   *
   * @param objectName with parent name.<BR>
   * @param eltName name of element to write.<BR>
   * @param v the value to write.<BR>
   * @param first this is first elt in object.<BR>
   * @throws ESIException
   */
  protected abstract void objectElement(String objectName,
          String eltName,
          ESIValue v, boolean first)
          throws ESIException;

  /**
   * Write the separator before the next element in object.<BR>
   *
   * @param objectName with parent name.<BR>
   * @throws ESIException
   */
  protected abstract void objectNext(String objectName)
          throws ESIException;

  /**
   * Begin write result set.<BR>
   *
   * @param asItemInArray this array as item in parent array.<BR>
   * @param resultName the name of meta container.<BR>
   * @param name begin object name or tag.<BR>
   * @throws ESIException
   */
  protected abstract void resultBegin(boolean asItemInArray,
          String resultName,
          String name)
          throws ESIException;

  /**
   * Write result meta data.<BR>
   *
   * @param asItemInArray this array as item in parent array.<BR>
   * @param metaName the name of meta container.<BR>
   * @param resultName the name of result.<BR>
   * @param outputs the output descriptor for this metaData column.<BR>
   * @param prints the print or not the column at same index.<BR>
   * @param names the names of each column at each index.<BR>
   * @param labels the labels of each column at each index.<BR>
   * @param formatter specified parameters output as formatter If no speed is
   * needed, formatter contains all result set column that must convert to
   * string. Index of formatter must cover all columns.<BR>
   * @throws ESIException when meta error.<BR>
   */
  protected abstract void resultMeta(boolean asItemInArray,
          String metaName,
          String resultName,
          ESIResultSetColumn[] outputs,
          boolean[] prints,
          String[] names,
          String[] labels,
          ESIValueOutput... formatter)
          throws ESIException;

  /**
   * write result row mark to start.<BR>
   *
   * @param resultName name of result.<BR>
   * @param rowName name of row.<BR>
   * @param name begin array name or tag.<BR>
   * @throws ESIException
   */
  protected abstract void resultRowBegin(String resultName,
          String rowName, String name)
          throws ESIException;

  /**
   * Write one rows in result set.<BR>
   *
   * The columns value convert to strings.<BR>
   *
   * @param rowNumber the row number of row.<BR>
   * @param names the names of each column at each index.<BR>
   * @param formatter specified parameters output as formatter If no speed is
   * needed, formatter contains all result set column that must convert to
   * string.<BR>
   * @param prints the print or not the column at same index.<BR>
   * @param values values of row to write.<BR>
   * @throws ESIException
   */
  protected abstract void resultRowWrite(
          int rowNumber,
          String[] names,
          ESIValueOutput[] formatter,
          boolean[] prints,
          ESIValue... values)
          throws ESIException;

  /**
   * Write result row mark to end.<BR>
   *
   * @param resultName name of result.<BR>
   * @param rowName name of row.<BR>
   * @param name begin array name or tag.<BR>
   * @param rowsNumber the row number of data.<BR>
   * @throws ESIException
   */
  protected abstract void resultRowEnd(String resultName,
          String rowName,
          String name, int rowsNumber)
          throws ESIException;

  /**
   * Write result end.<BR>
   *
   * @param asItemInArray this array as item in parent array.<BR>
   * @param resultName name of result.<BR>
   * @param name end object name or tag.<BR>
   * @throws ESIException
   */
  protected abstract void resultEnd(boolean asItemInArray,
          String resultName,
          String name)
          throws ESIException;

  /**
   * write a string in a fragment. Use this function instead of fragment
   * writer.<BR>
   *
   * @param asItemInArray this array as item in parent array.<BR>
   * @param name fragment name for object tag.<BR>
   * @param s the string to write.<BR>
   * @throws ESIException
   */
  protected abstract void fragmentWriteAString(boolean asItemInArray,
          String name, String s)
          throws ESIException;

  /**
   * Transform the name to suit document name rule.<BR>
   *
   * @param name input name.<BR>
   * @return the name to suit document name-in-tree rule.<BR>
   */
  protected abstract String buildName(String name);

  /**
   * Build a name for result column. There maybe some rule to create a column
   * name for writer. For example the name must not missing or too long.
   * Implement class must overwrite this to build correct column name suit
   * tree-based writer.<BR>
   *
   * @param labelName column name.<BR>
   * @param colIndex column index.<BR>
   * @return result name suit to writer's configuration.<BR>
   */
  protected abstract String buildColName(String labelName, int colIndex);

  /**
   * Begin write an object like value set that container may have same name as
   * previous.<BR>
   *
   * @param name the object name.<BR>
   * @throws ESIException when wrong execute.<BR>
   */
  @Override
  final public void beginValueSet(String name)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    if (!writable)
    {
      return;
    }
    name = buildName(name);

    if (this.isInBlock(WRITER_STATE.ELM_ROOT_ARRAY_ENTRY,
            WRITER_STATE.ELM_ARRAY_ENTRY))
    {
      // first_item is true until the current block has a child, so a separator is written only
      // between siblings.
      if (!first_item)
      {
        arrayNext(elmStack.peek());
      }
      objectBegin(true, name);
    } else if (this.isInBlock(WRITER_STATE.ELM_ROOT_ENTRY,
            WRITER_STATE.ELM_OBJECT_ENTRY))
    {
      if (!first_item)
      {
        objectNext(elmStack.peek());
      }
      objectBegin(false, name);
    } else
    {
      assert false : "invalid value set block.";
    }
    this.enterBlock(name, WRITER_STATE.ELM_OBJECT_ENTRY);
    // The new block starts empty, so its first child gets no separator.
    first_item = true;
  }

  /**
   * End writing a value set object.<BR>
   */
  @Override
  final public void endValueSet()
  {
    assert !closed : "Writer is already closed!";
    if (!writable)
    {
      return;
    }
    try
    {
      String blockName = this.leaveBlock(WRITER_STATE.ELM_OBJECT_ENTRY);
      // After leaving, the top of the stack is the parent, which decides whether this object was
      // an array item.
      objectEnd(this.isInBlock(
              WRITER_STATE.ELM_ROOT_ARRAY_ENTRY,
              WRITER_STATE.ELM_ARRAY_ENTRY), blockName);
      // The parent now has a completed child, so its next sibling needs a separator.
      first_item = false;
    } catch (ESIException e)
    {
      // A block mismatch is printed as an error. That unwinds to the root and stops all further
      // writing.
      printException(e);
    }
  }

  /**
   * Write a value set.<BR>
   *
   * @param valSet the value set to write.<BR>
   * @throws ESIException can not write the value set.<BR>
   */
  @Override
  final public void writeValueSet(ESIVSet valSet)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ROOT_ENTRY,
            WRITER_STATE.ELM_OBJECT_ENTRY) : "Invalid state";
    assert first_item : "Value Set writing must complete in one call "
            + "or not mixing multi-single write with this!";
    if (!writable)
    {
      return;
    }
    if (valSet != null)
    {
      // ESIVSet indexes are 1-based, so index 1 is the first element.
      for (int i = 1; i <= valSet.size(); i++)
      {
        objectElement(elmStack.peek(),
                valSet.getName(i), valSet.get(i), i == 1);
      }
    }
    first_item = false;

  }

  /**
   * Write a value map.<BR>
   *
   * @param valMap the map of object name & value.<BR>
   * @throws ESIException can not write the value set.<BR>
   */
  @Override
  final public void writeValueSet(Map<String, ESIValue> valMap)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ROOT_ENTRY,
            WRITER_STATE.ELM_OBJECT_ENTRY) : "Invalid state";
    assert first_item : "Value Set writing must complete in one call "
            + "or not mixing multi-single write with this!";
    if (!writable)
    {
      return;
    }
    int i = 1;
    if (valMap != null)
    {
      // Element order follows the map's own iteration order. Keys are written as given, without
      // buildName.
      for (String k : valMap.keySet())
      {
        objectElement(elmStack.peek(), k, valMap.get(k), i == 1);
        i++;
      }
    }
    first_item = false;
  }

  /**
   * Write a name, value pair to a object.<BR>
   *
   * @param name the name (element key) to write.<BR>
   * @param val the value to write.<BR>
   * @throws ESIException when writing error.<BR>
   */
  @Override
  final public void writeValueSet(String name, ESIValue val)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ROOT_ENTRY,
            WRITER_STATE.ELM_OBJECT_ENTRY) : "Invalid state";
    if (!writable)
    {
      return;
    }

    name = buildName(name);
    objectElement(elmStack.peek(),
            name, val, first_item);
    first_item = false;
  }

  /**
   * Write a name, value pair to a object.<BR>
   *
   * @param name the name (element key) to write.<BR>
   * @param v the value to write.<BR>
   * @throws ESIException when fail.<BR>
   */
  @Override
  public void writeValueSet(String name, String v)
          throws ESIException
  {
    if (!writable)
    {
      return;
    }
    name = buildName(name);
    // A plain string is wrapped as an "nstring" value before writing.
    ESIValue val = ESIValue.buildValue(
            "nstring", v);

    writeValueSet(name, val);
  }

  /**
   * Begin called by writeValueArray method called.<BR>
   *
   * @param name int the first array.<BR>
   * @throws ESIException when fail.<BR>
   */
  @Override
  public void beginValueArray(String name)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    if (!writable)
    {
      return;
    }
    name = buildName(name);

    if (isInBlock(WRITER_STATE.ELM_ARRAY_ENTRY,
            WRITER_STATE.ELM_ROOT_ARRAY_ENTRY))
    {
      if (!first_item)
      {
        arrayNext(elmStack.peek());
      }
      arrayBegin(true, name);
    } else if (isInBlock(WRITER_STATE.ELM_ROOT_ENTRY,
            WRITER_STATE.ELM_OBJECT_ENTRY))
    {
      if (!first_item)
      {
        objectNext(elmStack.peek());
      }
      arrayBegin(false, name);
    } else
    {
      assert false : "invalid begin value array block";
    }
    this.enterBlock(name, WRITER_STATE.ELM_ARRAY_ENTRY);
    first_item = true;
  }

  /**
   * End of an array.<BR>
   */
  @Override
  final public void endValueArray()
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ARRAY_ENTRY) : "Invalid state";
    if (!writable)
    {
      return;
    }
    try
    {
      String blockName = this.leaveBlock(WRITER_STATE.ELM_ARRAY_ENTRY);

      arrayEnd(this.isInBlock(
              WRITER_STATE.ELM_ARRAY_ENTRY,
              WRITER_STATE.ELM_ROOT_ARRAY_ENTRY), blockName);
      first_item = false;

    } catch (ESIException e)
    {
      printException(e);
    }
  }

  /**
   * Write one value array.<BR>
   *
   * @param valArray the array of value to write.<BR>
   * @throws ESIException writing error.<BR>
   */
  @Override
  final public void writeValueArray(ESIValueArray valArray)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ARRAY_ENTRY) : "Invalid state";
    if (!writable)
    {
      return;
    }
    if (valArray == null)
    {
      return;
    }

    if (valArray.size() > 0)
    {
      for (int i = 0; i < valArray.size(); i++)
      {
        // Only the first item of the first write into the block is flagged first. Later calls
        // continue the same array with separators. An empty array leaves first_item unchanged.
        arrayItem(elmStack.peek(), valArray.getItem(i),
                first_item && (i == 0));
      }
      first_item = false;
    }
  }

  /**
   * Write as many as value arrays.<BR>
   *
   * @param valArray the array of value to write.<BR>
   * @throws ESIException writing error.<BR>
   */
  @Override
  final public void writeValueArray(ESIValue... valArray)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ARRAY_ENTRY) : "Invalid state";
    if (!writable)
    {
      return;
    }
    if (valArray == null)
    {
      return;
    }

    if (valArray.length > 0)
    {
      for (int i = 0; i < valArray.length; i++)
      {
        arrayItem(elmStack.peek(),
                valArray[i], first_item && (i == 0));
      }
      first_item = false;
    }
    first_item = false;

  }

  /**
   * Write as many as value arrays.<BR>
   *
   * @param valList the array of value to write.<BR>
   * @throws ESIException writing error.<BR>
   */
  @Override
  final public void writeValueArray(List<ESIValue> valList)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ARRAY_ENTRY) : "Invalid state";
    if (!writable)
    {
      return;
    }
    if (valList == null)
    {
      return;
    }

    if ((valList != null) && (valList.size() > 0))
    {
      for (int i = 0; i < valList.size(); i++)
      {
        arrayItem(elmStack.peek(),
                valList.get(i),
                first_item && (i == 0));
      }
      first_item = false;
    }
    first_item = false;

  }

  /**
   * Write an array into string under name.<BR>
   *
   * @param name of array to write.<BR>
   * @param valArray to be write.<BR>
   * @throws ESIException when fail writing.<BR>
   */
  @Override
  public void writeArray(String name, ESIValue[] valArray)
          throws ESIException
  {
    if (!writable)
    {
      return;
    }
    // The begin, write and end calls stay paired so the array block is always closed.
    this.beginValueArray(name);
    this.writeValueArray(valArray);
    this.endValueArray();
  }

  /**
   * Write ESIValue objects. If ESIValue is an array, its items are written
   * into the current array.<BR>
   *
   * @param val the value to write.<BR>
   * @return false if the writer is not writable, otherwise true.<BR>
   * @throws ESIException writing issues.<BR>
   */
  final public boolean writeValueArray(ESIValue val)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert this.isInBlock(WRITER_STATE.ELM_ARRAY_ENTRY) : "Invalid state";
    if (!writable)
    {
      return false;
    }

    // An array value is flattened into the current array as separate items, not nested.
    if (val.isArray())
    {
      ESIValueArray arr = ESIValueArray.fromValue(val);
      if (arr != null)
      {
        this.writeValueArray(arr.toArray());
      }
    } else
    {
      arrayItem(elmStack.peek(), val, first_item);
      first_item = false;
    }
    return true;
  }

  /**
   * Begin write a result set.<BR>
   *
   * Ending of result set must call for each of <code>beginResultSet</code>.
   * Result set names may be same for
   * object name or in array mode use an initial name or
   * a name and a counter, etc... There is two writing mode for result set.<BR>
   *
   * Without meta, beginResultSet opens the rows directly, then
   * writeResultSetRow writes each row and endResultSet ends the writing. With
   * meta, writeResultSetMeta must be called after beginResultSet to define
   * each column labels and types, then each row is written with
   * writeResultSetRow.<BR>
   *
   * @see writeResultSetRow
   *
   * @see writeResultSetMeta
   * @see endResultSet
   *
   * @param nameOrLabel name for first result in a fashion array or result set
   * name or tag.<BR>
   * @param withMeta whether to write Meta of the result set.<BR>
   * @throws ESIException can not write to writer.<BR>
   */
  @Override
  public void beginResultSet(String nameOrLabel, boolean withMeta)
          throws ESIException
  {
    if (!writable)
    {
      return;
    }
    // With singleRootResult, no result wrapper block is opened and rows go straight into the
    // current block. endResultSet must see the same setting.
    if (!writerConfig.singleRootResult)
    {
      writeResultBegin(nameOrLabel);
      this.enterBlock(nameOrLabel,
              WRITER_STATE.ELM_RESULT_ENTRY);
    }
    // Without meta, rows open here. With meta, writeResultSetMeta opens them after writing the
    // column metadata.
    if (!withMeta)
    {
      this.enterBlock(nameOrLabel,
              WRITER_STATE.ELM_RESULT_ROWS_ENTRY);
      resultRowBegin(writerConfig.resultContainer,
              nameOrLabel, writerConfig.resultDataContainer);
      // The meta-less row counter restarts for each result set and starts at 0.
      writeCount = 0;
    }
  }

  /**
   * Write result begin.<BR>
   *
   *
   * @param name of result.<BR>
   * @throws ESIException can not write to writer.<BR>
   */
  private void writeResultBegin(String name)
          throws ESIException
  {
    if (isInBlock(WRITER_STATE.ELM_ROOT_ARRAY_ENTRY))
    {
      if (!first_item)
      {
        arrayNext(elmStack.peek());
      }
      resultBegin(true, writerConfig.resultContainer,
              name);
      // The recorded array-item flag is later passed to resultEnd.
      asArrayItem = true;
    } else
    {
      if (!first_item)
      {
        objectNext(elmStack.peek());
      }
      resultBegin(false, writerConfig.resultContainer,
              name);
    }
  }

  /**
   * Build meta data for writing, writing it.<BR>
   *
   *
   * @param name the result name writing.<BR>
   * @param labels label for each column.<BR>
   * @param types type of each column in result.<BR>
   * @throws ESIException can not write to writer.<BR>
   */
  private void writeMetaData(String name, String[] labels,
          ESIBaseType[] types)
          throws ESIException
  {
    String[] names = new String[labels.length];
    Set<String> dupNames = new HashSet(labels.length);
    ESIResultSetColumn[] outByNames = new ESIResultSetColumn[labels.length];

    for (int i = 0; i < labels.length; i++)
    {
      // Column indexes given to buildColName are 1-based.
      String n = buildColName(labels[i], i + 1);
      if (dupNames.contains(n))
      {
        // A repeated name gets its 1-based position appended, so labels "id","id" become
        // "id","id_2".
        n += ('_' + String.valueOf(i + 1));
      }
      names[i] = n;
      dupNames.add(n);
      outByNames[i] = new ESIResultSetColumn(n,
              types[i].getType());
    }
    // defaultPrints prints every column, so this path writes all columns.
    resultMeta(isInBlock(WRITER_STATE.ELM_ROOT_ARRAY_ENTRY,
            WRITER_STATE.ELM_ARRAY_ENTRY),
            writerConfig.resultMetaContainer, name,
            outByNames, defaultPrints, names, labels);
  }

  /**
   * write result meta of a result set.<BR>
   *
   * @param name the result name writing.<BR>
   * @param labels label for each column.<BR>
   * @param types type of each column in result.<BR>
   * @throws ESIException can not write to writer.<BR>
   */
  @Override
  public void writeResultSetMeta(String name,
          String[] labels,
          ESIBaseType[] types)
          throws ESIException
  {
    if (!writable)
    {
      return;
    }
    writeMetaData(name, labels, types);
    this.enterBlock(name,
            WRITER_STATE.ELM_RESULT_ROWS_ENTRY);
    resultRowBegin(writerConfig.resultContainer,
            name, writerConfig.resultDataContainer);
    writeCount = 0;
  }

  /**
   * write one result row.<BR>
   *
   * @param name the result name for write.<BR>
   * @param names labels for each element of formatter.<BR>
   * @param formatter output writing formatter.<BR>
   * @param data values for writing.<BR>
   * @throws ESIException can not write to writer.<BR>
   */
  @Override
  public void writeResultSetRow(String name, String[] names,
          ESIValueOutput[] formatter, ESIValue... data)
          throws ESIException
  {
    if (!writable)
    {
      return;
    }
    // writeCount is both the row number passed on and the final count given to resultRowEnd.
    resultRowWrite(writeCount, names,
            formatter, defaultPrints, data);
    writeCount++;
  }

  /**
   * End writing a result set.<BR>
   *
   * @param name the result name for write.<BR>
   * @throws ESIException can not write to writer.<BR>
   */
  @Override
  public void endResultSet(String name)
          throws ESIException
  {
    if (!writable)
    {
      return;
    }
    // Rows end first, then the optional result wrapper, the reverse of the order they were opened
    // in.
    resultRowEnd(writerConfig.resultContainer,
            name, writerConfig.resultDataContainer,
            writeCount);
    this.leaveBlock(WRITER_STATE.ELM_RESULT_ROWS_ENTRY);
    if (!writerConfig.singleRootResult)
    {
      resultEnd(asArrayItem, writerConfig.resultContainer,
              name);
      this.leaveBlock(WRITER_STATE.ELM_RESULT_ENTRY);
    }
    first_item = false;
  }

  /**
   * Write a whole result set with all its columns.<BR>
   *
   * @param name the result name.<BR>
   * @param rsData the result set to write.<BR>
   * @return rows written or negative code, see the full method.<BR>
   * @throws ESIException when writing error.<BR>
   */
  @Override
  public int writeResultSet(String name, ResultSet rsData)
          throws ESIException
  {
    return writeResultSet(name, rsData, null, 0, new ESIValueOutput[0]);
  }

  /**
   * Write a result set with all its columns, up to limit rows.<BR>
   *
   * @param name the result name.<BR>
   * @param rsData the result set to write.<BR>
   * @param limit max rows to print if <=0 print all.<BR>
   * @return rows written or negative code, see the full method.<BR>
   * @throws ESIException when writing error.<BR>
   */
  @Override
  public int writeResultSet(String name, ResultSet rsData, int limit)
          throws ESIException
  {
    return writeResultSet(name, rsData, null, limit, new ESIValueOutput[0]);
  }

  /**
   * Write a whole result set with specific columns.<BR>
   *
   * @param name the result name.<BR>
   * @param rsData the result set to write.<BR>
   * @param output the output columns.<BR>
   * @param formater specified parameters output.<BR>
   * @return rows written or negative code, see the full method.<BR>
   * @throws ESIException when writing error.<BR>
   */
  @Override
  public int writeResultSet(String name, ResultSet rsData,
          ESIResultSetColumn[] output, ESIValueOutput... formater)
          throws ESIException
  {
    return writeResultSet(name, rsData, output, 0, formater);
  }

  /**
   * Begin result set with specific columns.<BR>
   *
   * @param resultName name for first result in a fashion array or result set
   * name or tag.<BR>
   * @param output the output columns.<BR>
   * @param limit max rows to print if <=0 print all, otherwise print first limit
   * rows
   * @param formater specified parameters output to SQL strings.<BR>
   * @return row write or codes:<BR>
   * -1 for unwritable<BR>
   * -2 for rsData is null, not write<BR>
   * @throws ESIException when writing error.<BR>
   */
  @Override
  public int writeResultSet(String resultName, ResultSet rsData,
          ESIResultSetColumn[] output, int limit,
          ESIValueOutput... formater)
          throws ESIException
  {
    assert !closed : "Writer is already closed!";
    assert isInBlock(WRITER_STATE.ELM_ROOT_ENTRY,
            WRITER_STATE.ELM_ROOT_ARRAY_ENTRY,
            WRITER_STATE.ELM_OBJECT_ENTRY) : "Invalid state, not in root or object";

    if (!writable)
    {
      return -1;
    }
    // The return codes are -1 when not writable and -2 for a null result set. Neither writes
    // anything.
    if (rsData == null)
    {
      return -2;
    }
    resultName = buildName(resultName);

    boolean[] gets = null;
    boolean[] prints = null;
    ESIResultSetColumn[] outByIndex;
    String[] names;
    String[] labels;

    try
    {
      ResultSetMetaData meta = rsData.getMetaData();
      if (output == null)
      {
        outByIndex = new ESIResultSetColumn[meta.getColumnCount()];
        Set<String> dupNames = new HashSet(
                outByIndex.length);

        names = new String[meta.getColumnCount()];
        labels = new String[meta.getColumnCount()];
        gets = new boolean[meta.getColumnCount()];
        prints = new boolean[meta.getColumnCount()];
        for (int c = 1; c <= outByIndex.length; c++)
        {
          // Names are deduplicated the same way as in writeMetaData, with suffix "_" and the
          // 1-based column number.
          String n = buildColName(meta.getColumnLabel(c), c);
          if (dupNames.contains(n))
          {
            n += ('_' + String.valueOf(c));
          }
          names[c - 1] = n;
          dupNames.add(n);

          outByIndex[c - 1]
                  = new ESIResultSetColumn(c, n,
                          meta.getColumnType(c));
          // The raw label is kept for the meta output, while names holds the built, deduplicated
          // name.
          labels[c - 1] = meta.getColumnLabel(c);
          gets[c - 1] = true;
          prints[c - 1] = true;
        }
      } else
      {
        gets = new boolean[output.length];
        prints = new boolean[output.length];
        names = new String[output.length];
        Set<String> dupNames = new HashSet(output.length);
        labels = new String[output.length];
        for (int i = 0; i < output.length; i++)
        {
          int c = 0;
          String n = output[i].getToName();
          // c stays 0 whenever the column cannot be resolved. That 0 marks the column as absent
          // below.
          if (output[i].accessByIndex())
          {
            c = output[i].getColumn();
            if (n == null)
            {
              try
              {
                n = meta.getColumnLabel(c);
              } catch (SQLException e)
              {
                // A failure to read the label for this index counts as an absent column.
                c = 0;
              }
            }
          } else if (output[i].accessByName())
          {
            try
            {
              c = rsData.findColumn(output[i].getColName());
              if (n == null)
              {
                n = output[i].getColName();
              }
            } catch (SQLException e)
            {
              // findColumn fails on an unknown name, which counts as an absent column.
              c = 0;
            }
          }
          // The label of a chosen column is the column descriptor's own text form.
          labels[i] = output[i].toString();
          if (dupNames.contains(n))
          {
            n += ('_' + String.valueOf(i + 1));
          }
          names[i] = n;
          dupNames.add(names[i]);

          if (c > 0)
          {
            gets[i] = true;
            prints[i] = true;
          } else
          {
            // THROW and DEFAULT both abort the whole result set before anything of it is written.
            switch (output[i].getIfAbsent())
            {
              case THROW:
              case DEFAULT:
                throw new ESIException(
                        output[i].getColName(),
                        "Column output column name: \"" + output[i].getColName()
                        + "\" is not found or column index "
                        + output[i].getColumn()
                        + " is out of range in ResultSet ("
                        + "1-"
                        + rsData.getMetaData().getColumnCount()
                        + ")");
              // Other actions keep the column with a typed NULL value. Only IGNORE also hides it
              // from printing.
              default:
                gets[i] = false;
                prints[i] = !(output[i].getIfAbsent().equals(
                        ESIResultSetColumn.ABSENT_ACTION.IGNORE));
            }
          }
        }
        // The caller's column array is used as is, so its index order is the output order.
        outByIndex = output;
      }
    } catch (SQLException e)
    {
      // A metadata failure is thrown before any block is opened, so the stacks stay unchanged.
      throw new ESIException(resultName, "get result set meta data error", e);
    }

    if (!writerConfig.singleRootResult)
    {
      writeResultBegin(resultName);
      this.enterBlock(resultName,
              WRITER_STATE.ELM_RESULT_ENTRY);
    }
    // Write result data meta;
    if (writerConfig.metaWriting)
    {
      resultMeta(isInBlock(WRITER_STATE.ELM_ROOT_ARRAY_ENTRY,
              WRITER_STATE.ELM_ARRAY_ENTRY),
              writerConfig.resultMetaContainer, resultName,
              outByIndex, prints, names, labels, formater);
    }
    // The rows block is named after resultDataContainer, or after the result itself when that is
    // null. openOrGoRoot passes this name to resultRowEnd.
    this.enterBlock(
            Optional.ofNullable(writerConfig.resultDataContainer).orElse(
                    resultName), WRITER_STATE.ELM_RESULT_ROWS_ENTRY);
    resultRowBegin(writerConfig.resultContainer,
            resultName, writerConfig.resultDataContainer);
    int rows = 0;

    try
    {
      while (rsData.next())
      {
        // Rows are numbered from 1 here. The meta-less path through writeResultSetRow numbers them
        // from 0.
        rows++;
        // Rows past the limit are still read and counted but not written, so the result set is
        // always consumed to the end. The count returned and passed to resultRowEnd is the total
        // row count, not the number written: with limit 10 and 25 rows, 10 rows are written and 25
        // is returned.
        if ((limit > 0) && (rows > limit))
        {
          continue;
        }
        ESIValue data[] = new ESIValue[outByIndex.length];
        for (int i = 0; i < outByIndex.length; i++)
        {
          if (gets[i])
          {

            data[i] = outByIndex[i].getValue(rsData);
          } else
          {
            data[i] = ESIValueNULL.buildNULLValue(
                    outByIndex[i].getType());
          }
        }
        // rows is the 1-based number of this row. Columns with gets false carry a typed NULL
        // instead of a fetched value.
        resultRowWrite(rows, names, formater, prints, data);
      }
    } catch (SQLException e)
    {
      throw new ESIException(resultName, "write result set error", e);
    }

    resultRowEnd(writerConfig.resultContainer,
            resultName, writerConfig.resultDataContainer,
            rows);
    // The rows block is left before the result block because it was entered after it.
    this.leaveBlock(WRITER_STATE.ELM_RESULT_ROWS_ENTRY);
    if (!writerConfig.singleRootResult)
    {
      resultEnd(asArrayItem, writerConfig.resultContainer,
              resultName);
      this.leaveBlock(WRITER_STATE.ELM_RESULT_ENTRY);
    }
    // The parent now has a completed child, so its next sibling is written with a separator.
    first_item = false;
    return rows;
  }

  /**
   * set work like fragment of other writers.<BR>
   */
  private boolean iAmfrag = false;

  /**
   * The writer may be marked as a fragment only once.
   */
  @Override
  public void setWorkAsFragment()
  {
    assert (!iAmfrag);
    iAmfrag = true;
  }

  /**
   * Is work like fragment of other writers.<BR>
   *
   * @return iAmFrag.<BR>
   */
  @Override
  public boolean isFragment()
  {
    return iAmfrag;
  }

  private boolean fragSwitch = false;
  private ByteArrayOutputStream fragOutput = null;
  private ESIWriter fragWriter = null;

  /**
   * Begin a fragment block.<BR>
   *
   * @param name the name of fragment.<BR>
   * @param fragdescriptor of new writer for this fragment.<BR>
   * @return the writer for this fragment.<BR>
   * @throws ESIException fail.<BR>
   */
  @Override
  public ESIWriter beginFragmentWriter(String name, ESIWriterDescriptor fragdescriptor)
          throws ESIException
  {

    // The fragment's writer writes into the byte buffer opened by the single-name overload, and
    // this writer keeps it so it can be closed at the end.
    fragWriter = fragdescriptor.newWriter(beginFragmentWriter(name));
    return fragWriter;
  }

  /**
   * Begin a fragment block.<BR>
   *
   * @param name the name of fragment.<BR>
   * @return the outputstream for this fragment.<BR>
   * @throws ESIException in case writer already in fragment.<BR>
   */
  @Override
  public OutputStream beginFragmentWriter(String name)
          throws ESIException
  {
    name = buildName(name);
    // Pushing a fragment entry keeps the two stacks at equal depth, and lets openOrGoRoot end an
    // open fragment.
    enterBlock(name, WRITER_STATE.ELM_FRAGMENT_ENTRY);
    // Cleared here, so whatever follows the fragment in the same parent gets a separator.
    first_item = false;
    fragSwitch = true;
    // Fragment output is buffered in memory. The 10240-byte start size grows as needed, and
    // nothing reaches the main output until endFragmentWriter.
    fragOutput = new ByteArrayOutputStream(1024 * 10);
    return fragOutput;
  }

  /**
   * End fragment block.<BR>
   *
   * @throws ESIException if do not match the block.<BR>
   */
  @Override
  public void endFragmentWriter()
          throws ESIException
  {
    assert fragSwitch : "Not in fragment!";
    assert isInBlock(WRITER_STATE.ELM_FRAGMENT_ENTRY) : "Not in fragment block";
    fragSwitch = false;
    String str = null;

    // The fragment writer is closed before the buffer is read, so everything it wrote is in the
    // buffer.
    if (fragWriter != null)
    {
      try
      {
        fragWriter.close();
        fragWriter = null;
      } catch (Exception e)
      {
        throw new ESIException("closing fragWriter failed.", e);
      }
    }

    try
    {
      fragOutput.close();
      // The buffer is decoded with this writer's configured encoding before being written as one
      // string.
      str = fragOutput.toString(writerConfig.getEncoding().toString());
      fragOutput = null;
    } catch (UnsupportedEncodingException e)
    {
      throw new ESIException(e);
    } catch (IOException e)
    {
      assert false;
    }
    // The block is left even when not writable, so both stacks stay balanced. Only the output is
    // skipped.
    String blockName = leaveBlock(WRITER_STATE.ELM_FRAGMENT_ENTRY);
    if (!writable)
    {
      return;
    }
    // The parent block, now on top, decides whether the fragment is written as an array item.
    fragmentWriteAString(this.isInBlock(
            WRITER_STATE.ELM_ROOT_ARRAY_ENTRY,
            WRITER_STATE.ELM_ARRAY_ENTRY), blockName, str);
  }

  /**
   * Initial properties set.<BR>
   *
   * @param prop the properties to set to this.prop.<BR>
   */
  @Override
  public void setProperties(Properties prop)
  {
    // The first call keeps the caller's Properties object itself, and later calls merge into that
    // same object.
    if (this.prop != null)
    {
      this.prop.putAll(prop);
    } else
    {
      this.prop = prop;
    }
  }
}
