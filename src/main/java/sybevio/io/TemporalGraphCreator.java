/*
 * Builds a graph of plan activations with synthetic time windows for the temporal view. The root
 * spans the three hours up to the current time, and each level divides its node's maximum duration
 * among the qualifying children, those reached by Parent-Child edges that are planActivation and
 * not user-performed. Children share the span one after another, or each gets all of it when the
 * parent's subplans are PARALLEL. Latest start and earliest end sit a quarter of the window in
 * from each end, and has_successor edges are linked to nodes already created, found by id.
 */
package sybevio.io;

import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;
import sybevio.model.SingleStepRelation;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class TemporalGraphCreator {
    // one hour in milliseconds
    private long hour = 3600000;
    private SingleStepGraph temporalGraph;
    private Calendar rightNow;

    public TemporalGraphCreator() {
    }

    public SingleStepGraph getTemporalGraph(SingleStepGraph fullGraph){
        rightNow = Calendar.getInstance();
        temporalGraph = new SingleStepGraph();
        SingleStep root =(SingleStep)fullGraph.getSpanningTree().getRoot();

        SingleStep tempNode=(SingleStep)temporalGraph.addNode();
        tempNode.setName(root.getName());
        tempNode.setTitle(root.getTitle());
        tempNode.setId(root.getId());
        tempNode.setHasSubplans(root.getHasSubplans());
        Date now = rightNow.getTime();
        // With T as now minus three hours, the root gets latest start at T+45min and earliest end
        // at now−45min, giving a maximum duration of 3h and a minimum of 1.5h.
        Date estart = new Date(rightNow.getTimeInMillis() - (hour*3));
        tempNode.setEarliestStart(estart);
        tempNode.setLatestEnd(now);

        Date lstart = new Date((long)(estart.getTime() + ((now.getTime()-estart.getTime())*0.25)));
         Date eend = new Date((long)(now.getTime() - ((now.getTime()-estart.getTime())*0.25)));
         tempNode.setLatestStart(lstart);
         tempNode.setEarliestEnd(eend);

        tempNode.setMaximumDuration(now.getTime() - estart.getTime());
        tempNode.setMinimumDuration(eend.getTime() - lstart.getTime());

        iteratethroughGraph(root, tempNode); 
        return temporalGraph;
        
    }

    private void  iteratethroughGraph(SingleStep parent, SingleStep newParent) {
        //get children
        SingleStep child;
        SingleStep newChild;
        SingleStepRelation childEdge;
        // A local count, so each level counts only its own qualifying children.
        int counter=0;
        // The flag is reset first and is set only when a qualifying child exists, so a leaf
        // returns at the zero check with the flag still false.
        newParent.setHasSubplans(false);
        long actualTime=newParent.getEarliestStart().getTime();
        for(Iterator it=parent.outEdges(); it.hasNext();){
             childEdge=(SingleStepRelation)it.next();
             child=(SingleStep)childEdge.getTargetNode();
             //count the sub-plans that are not performed by the user
             if(!child.getUserPerformed() && (child.getType().equalsIgnoreCase("planActivation"))
                     && (childEdge.getType().equals("Parent-Child"))){
                 counter++;
                 newParent.setHasSubplans(true);
             };
        };
        if (counter==0) {
            return;
        }
        // Integer division drops any leftover milliseconds. For example, 3h across 3 sequential
        // children gives 1h each, spanning T to T+1h, T+1h to T+2h and T+2h to T+3h.
        long duration = newParent.getMaximumDuration()/counter;
        if (parent.getSubplanOrder()==SingleStep.PARALLEL) duration= newParent.getMaximumDuration();
        newParent.setHasSubplans(true);
        for(Iterator it=parent.outEdges(); it.hasNext();){
             childEdge=(SingleStepRelation)it.next();
             child=(SingleStep)childEdge.getTargetNode();
             //add the sub-plans that are not performed by the user
             if(!child.getUserPerformed() && (child.getType().equalsIgnoreCase("planActivation"))
                     && (childEdge.getType().equals("Parent-Child"))){
               newChild=(SingleStep)temporalGraph.addNode();
               SingleStepRelation newRelation = (SingleStepRelation)
                     temporalGraph.addEdge(newParent, newChild);
               newRelation.setType("Parent-Child");
               newChild.setName(child.getName());
               // The full graph's ids are copied so that the successor lookup below can find nodes
               // in this graph by the same id.
               newChild.setId(child.getId());
               newChild.setTitle(child.getTitle());
              Date lend = new Date(actualTime+duration);
              Date estart = new Date(actualTime);
               newChild.setEarliestStart(estart);
               newChild.setLatestEnd(lend);
               Date lstart = new Date((long)(estart.getTime() + ((lend.getTime()-estart.getTime())*0.25)));
               Date eend = new Date((long)(lend.getTime() - ((lend.getTime()-estart.getTime())*0.25)));
               newChild.setLatestStart(lstart);
               newChild.setEarliestEnd(eend);
               
               newChild.setMaximumDuration(lend.getTime() - estart.getTime());
               newChild.setMinimumDuration(eend.getTime() - lstart.getTime());
               // The recursion runs before actualTime advances, so each child's own subplans are
               // laid out inside its window.
               iteratethroughGraph(child,newChild);
               if(parent.getSubplanOrder()!=SingleStep.PARALLEL){
                   actualTime=actualTime+duration;
               }
               
             }else {
                 if((child.getType().equalsIgnoreCase("planActivation"))
                         && childEdge.getType().equals("has_successor")){
                     // connect the parent to the already created successor
                    newChild = temporalGraph.getPlan(child.getId());
                    if(newChild!=null){
                    SingleStepRelation newRelation = (SingleStepRelation)
                        temporalGraph.addEdge(newParent, newChild);
                        newRelation.setType("has_successor");
                    }

                 };
             };
        };

    }
}
