/*
 * Builds a reduced tree of plan activations from a full step graph and renumbers the full graph's
 * ids so that both graphs share them. A depth-first walk from the spanning-tree root follows
 * Parent-Child edges to planActivation steps and numbers each "Id0", "Id1" and so on, copying the
 * id to the matching overview node. Steps performed by the user are numbered but get no overview
 * node, and neither does anything below them. Everything else is marked "Id200".
 */
package sybevio.io;

import sybevio.model.SingleStep;
import sybevio.model.SingleStepGraph;
import sybevio.model.SingleStepRelation;

import java.util.Iterator;

public class OverviewGraphCreator {
    private SingleStepGraph overviewGraph;
    /**
     * The next id number, which is reset on each call so that numbering always starts at the root
     * with 0.
     */
    private int counter=0;

    public OverviewGraphCreator() {
    }

    public SingleStepGraph getOverviewGraph(SingleStepGraph fullGraph){
        // assign an ID to each node
        counter=0;
        // A new graph is built on each call, so an earlier result is never modified.
        overviewGraph = new SingleStepGraph();
        // nodes outside the overview, those the walk from the root never reaches included
        for(Iterator it=fullGraph.nodes(); it.hasNext();)
            ((SingleStep)it.next()).setId("Id200");
        // iterate through fullGraph and add to overview graph
        SingleStep root =(SingleStep)fullGraph.getSpanningTree().getRoot();
        SingleStep tempNode=(SingleStep)overviewGraph.addNode();
        root.setId("Id"+counter);
        tempNode.setId("Id"+counter);
        tempNode.setTitle(root.getTitle());
        tempNode.setName(root.getName());
        counter++;
        iteratethroughGraph(root, tempNode);
        return overviewGraph;
    }

    private void iteratethroughGraph(SingleStep parent, SingleStep newParent) {
         //get children
        SingleStep child;
        SingleStep newChild;
        SingleStepRelation childEdge;
        /* add children recursively to the overview graph */
        for(Iterator it=parent.outEdges(); it.hasNext();){
             childEdge=(SingleStepRelation)it.next();
             child=(SingleStep)childEdge.getTargetNode();
               // Children that are not plan activations are marked "Id200" and their subtrees are
               // not walked.
               if(!((child.getType().equalsIgnoreCase("planActivation")))){
                   child.setId("Id200");
                   continue;
               }

                if((childEdge.getType().equals("Parent-Child"))){
                    // if not performed by the user, nor below a step that is
                    if(!child.getUserPerformed() && newParent != null){
                        newChild=(SingleStep)overviewGraph.addNode();
                        overviewGraph.addEdge(newParent, newChild);
                        newChild.setTitle(child.getTitle());
                        newChild.setName(child.getName());
                        newChild.setId("Id"+counter);
                        child.setId("Id"+counter);
                        counter++;
                        iteratethroughGraph(child,newChild);
                    }else {
                        child.setId("Id"+counter);
                        counter++;
                        iteratethroughGraph(child, null);
                    }

                }else {
                    child.setId("Id200");
                }
                
            };
    }
}
