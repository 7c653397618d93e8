package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.utils.file.FileUtils;
import com.dalvelia.utils.string.ChS;

import java.io.File;
import java.io.FileFilter;

import org.json.JSONObject;

/**
 * This class contains tools for maintenance and trouble shooting. The interface is a command line. 
 * To start execute the class with the main(...) method.
 */
public class ProxyTools {

	
	public static void main(String[] args) {
		System.out.println( "ProxyTools: " );
		for (int i=0; i<args.length; i++) {
			System.out.println( "  "+args[i] );
		}
		
		// Called without arguments, the tool prints the usage and exits without doing anything.
		if( args.length < 1 ){
			System.out.println( "Missing operation. Usage:\n" + (new ProxyTools()).getUsage() );
			return;
		}
		
		try {
			String op = args[0];
			// "sort" is the only known operation. Any other op does nothing.
			if( "sort".equals(op) ) {
				(new ProxyTools()).sortErrorFiles(args);
			}
		}catch(Throwable th){
			// Any failure, including bad arguments or a missing folder, prints the stack trace
			// followed by the usage.
			th.printStackTrace();
			System.out.println( (new ProxyTools()).getUsage() );
		}
	}
	
	
	public String getUsage() {
		StringBuilder buf = new StringBuilder();
		buf.append( "sort -src <src-folder> -dst <dst-folder>" );
		return buf.toString();
	}

	/**
	 * Accepts jsn files that contain the reason of an error. 
	 *
	 */
	protected static class ErrorFileFilter implements FileFilter {
		 
	    @Override
	    public boolean accept(File pathname) {
	    	
	    	// Directories are skipped. The suffix match is case sensitive, so "x.JSN" is ignored.
	    	if( pathname.isDirectory() )
	    		return false;
	    	
	    	if( !pathname.getName().endsWith(".jsn") )
	    		return false;
	    	
	        return true;
	    }
	}
	
	/**
	 * This tool copies files from sourceFolder to a subfolder of destinationFolder. 
	 * The target subfolder is enclosed in the file itself in the reason tag.
	 * The destination subfolder is filtered in order to map to a valid name on a file system
	 * independent from its type (NTFS,...).
	 *
	 * @param args
	 * @throws Exception 
	 */
	public void sortErrorFiles(String[] args) throws Exception {
        
		// parse parameters
        File[] paramsArr = new File[2];
        int paramsIdx = -1;
		// args[0] is the operation, so parsing starts at 1. Each value fills the slot of the last
		// flag seen, and a repeated flag overwrites it. A value before any flag is an error.
		for(int i=1; i<args.length; i++) {
			if( "-src".equals(args[i]) ) {
				paramsIdx = 0;
			} else if( "-dst".equals(args[i]) ) {
				paramsIdx = 1;
			} else {
				if( paramsIdx < 0 )
					throw new RuntimeException("Wrong arguments");
				paramsArr[paramsIdx] = new File( args[i] );
			}
		}

		File srcFolder = paramsArr[0];
		File dstFolder = paramsArr[1];
		// If -dst was not given, dstFolder is null and this throws.
		dstFolder.mkdirs();

		// perform copying
		File[] errFiles = srcFolder.listFiles(new ErrorFileFilter());
		for(int i=0; i<errFiles.length; i++) {
			File errFile = errFiles[i];
			String errCont = new String(FileUtils.readFile(errFile), ChS.UTF8);
			JSONObject errObj = new JSONObject(errCont);
			String rea = errObj.getString("rea");
			// Characters that are invalid in common file systems become '_'. For example, "a:b/c"
			// becomes "a_b_c".
			rea = rea.replace(':', '_').replace('<', '_').replace('>', '_').replace('"', '_').
					replace('/', '_').replace('\\', '_').replace('|', '_').replace('?', '_').
					replace('*', '_');
			
			// create destination folder for reason
			File dest = new File( dstFolder.getAbsolutePath() + File.separator + rea );
			// The mkdir result is ignored. An existing folder is reused, so all files with the
			// same reason end up together.
			dest.mkdir();

			// copy the file			
			File destFile = new File( dest.getAbsolutePath() + File.separator + errFile.getName() );
			FileUtils.copy(errFile, destFile);
		}
	}
}
