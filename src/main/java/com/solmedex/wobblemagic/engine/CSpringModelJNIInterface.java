/*
 * Wraps a native spring-mesh model that makes an image area wobble. create sets up the grid in the
 * native code and copies back its spacing, grid counts, texture coordinates and indices. After
 * that, updateSpringModel steps the simulation and updateVertexArray fetches the moved vertex
 * positions. Wobble areas come from targets in screen coordinates and are turned into grid units.
 * Touch down, move and up are packed into shared buffers of at most three pointers. The public
 * methods are synchronized on this object, as are most native calls, so the model is never changed
 * and read at the same time.
 */
package com.solmedex.wobblemagic.engine;

import android.graphics.Rect;

import com.solmedex.wobblemagic.wobble.WobbleTarget;

import java.util.List;

public class CSpringModelJNIInterface
{
	public static final int DEFAULT_GAP = 20;
	/**
	 * Spacing between grid points in pixels. It is refreshed from the native model after init, so
	 * it may differ from the default.
	 */
	public int Gap = DEFAULT_GAP; 
	public int WNum = 0;			//WidthNum
	public int HNum = 0;			//HeightNum

    /**
     * The vertex array stays null until the first updateVertexArray; create fills only the texture
     * coordinate and index arrays.
     */
    public float m_RealVertices[] = null;
    public float m_RealTexCoords[] = null;
    public short m_RealIndexes[] = null;


    /**
     * Must run before any other call. The origin is saved so that later target positions can be
     * made relative to the mesh.
     */
    public void create(float x, float y, float width, float height) {
        left = x;
        top = y;
        init(x, y, width, height, DEFAULT_GAP);

        Gap = getGap(); 
		WNum = getWNum(); 
		HNum = getHNum();
        m_RealTexCoords = getTexCoordArray();
        m_RealIndexes = getIndexArray();
    }
    
    /**
     * The field is reassigned on every call, so readers should fetch m_RealVertices again rather
     * than keep an old reference.
     */
    public synchronized void updateVertexArray() {
        m_RealVertices = getVertexArray();
    }

    public synchronized void updateSpringModel() {
    	UpdateModel();
    }
    
    float left = 0;
    float top = 0;
    /**
     * Replaces all wobble areas: the native list is reset, each target is written at its index,
     * and then the count is set. An empty list leaves zero areas.
     */
    public synchronized void setWobbleAreaFromContainer( List<WobbleTarget> targets, Rect cropArea , float width, float height, float iH ){

      int nCount = targets.size();
       
      Reset();
      for(int i = 0; i < nCount; i++)
      {
	     //Get WobbleTarget Wake-Up Area Description
		 float x = targets.get(i).getCenter().x - left;
		 float y = targets.get(i).getCenter().y - top;
		 // Uses half the larger side, so the area is a circle covering the target's longer
		 // dimension.
		 float radius = Math.max( targets.get(i).getWidth(), targets.get(i).getHeight())/2.0f;
		 int nSlowingFactor = targets.get(i).getSlowingFactor();
		 // Grid conversion rounds to the nearest point. With Gap 20, a relative x of 110 gives
		 // (int)(5.5+0.5)=6, and a radius of 45 gives (int)(2.25+0.5)=2.
		 int nSensitivityFactor = targets.get(i).getSensitivity();

		 //Set Wobble Area in grid units

         setWobbleArea(i, (int)(x/Gap+0.5f), (int)(y/Gap+0.5f), (int)(radius/Gap+0.5f), nSlowingFactor, nSensitivityFactor);
      }
	  setWobbleAreaCount(nCount);
        
    }

    /**
     * The array is handed straight to the native model; its layout is whatever setWobblePower
     * expects.
     */
    public synchronized void setShakePower( float[] power ){
         
      setWobblePower( power );
      
    }

    
    //Touch point buffers passed to the native model (up to 3 touches)
    public float[] m_arrPt = new float[2*3];
    /**
     * These buffers are reused on every touch call and shared by the three methods below. cur_num
     * must be at most 3 or the copy overflows them.
     */
    public int[] m_arrID = new int[3];
    
    /**
     * Copies each pointer's position into interleaved x,y slots and its id into the id buffer.
     * Only the first cur_num entries are filled, and only they are passed on.
     */
    public synchronized void HoldVertex(CTouchEvent[] curTouchEvent, int cur_num )
    {
    	for(int i = 0; i < cur_num; i++)
    	{
    		m_arrPt[2*i] =curTouchEvent[i].curPt.x; 
    		m_arrPt[2*i+1] = curTouchEvent[i].curPt.y;
    		m_arrID[i] = curTouchEvent[i].id;
    	}


    	holdVertex(m_arrPt, m_arrID, cur_num);
    }
    
    /**
     * Same packing as HoldVertex, but releases the given pointers in the native model.
     */
    public synchronized void UnHoldVertex(CTouchEvent[] curTouchEvent, int cur_num )
    {
    	for(int i = 0; i < cur_num; i++)
    	{
    		m_arrPt[2*i] =curTouchEvent[i].curPt.x; 
    		m_arrPt[2*i+1] = curTouchEvent[i].curPt.y;
    		m_arrID[i] = curTouchEvent[i].id;
    	}
       
    	unHoldVertex(m_arrPt, m_arrID, cur_num);
    }
    
    
    /**
     * Same packing again, used to report new positions of pointers that are still held.
     */
    public synchronized void HoldVertexMove(CTouchEvent[] curTouchEvent, int cur_num )
    {
        for(int i = 0; i < cur_num; i++)
        {
            m_arrPt[2*i] =curTouchEvent[i].curPt.x;
            m_arrPt[2*i+1] = curTouchEvent[i].curPt.y;
            m_arrID[i] = curTouchEvent[i].id;
        }

        holdVertexMove( m_arrPt, m_arrID, cur_num);
    }


    

    //Native functions
    public synchronized native void init( float x, float y, float w, float h , int gap );
    public synchronized native void holdVertex(float points[], int ids[], int count );
    public synchronized native void unHoldVertex( float points[], int ids[], int count );
    public synchronized native void holdVertexMove( float points[], int ids[], int count );
    public synchronized native void UpdateModel();
    
    /**
     * The getters below are called from create and updateVertexArray, which already hold the
     * object lock.
     */
    public native float[] getVertexArray();
    public native short[] getIndexArray();
    public native float[] getTexCoordArray();
    public native int getGap();
    public native int getWNum();
    public native int getHNum();

    public synchronized native float  getStiffness();
    public synchronized native void   setStiffness( float val );
    
    /**
     * Called first by setWobbleAreaFromContainer, so areas from an earlier list never survive.
     */
    public synchronized native void   Reset();
    public synchronized native void   setWobbleArea( int nIndex, int cx, int cy, int r, int SlowingFactor, int SensitivityFactor);
    public synchronized native void   setWobbleAreaCount( int nCount );
    public native int  getAreaCount();
    public synchronized native void   setWobblePower( float[] arrPower);


    
}
